// Stand-in for the device's PDF renderer: android.graphics.pdf.PdfRenderer needs a native library
// that Robolectric lacks, so this Robolectric shadow hands its work to Apache PDFBox.
package stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
  @RealObject private lateinit var realRenderer: PdfRenderer
  private lateinit var document: PDDocument

  @Implementation
  fun __constructor__(input: ParcelFileDescriptor) {
    document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
  }

  @Implementation fun getPageCount(): Int = document.numberOfPages

  @Implementation
  fun openPage(index: Int): PdfRenderer.Page =
      ReflectionHelpers.callConstructor(
          PdfRenderer.Page::class.java,
          ClassParameter.from(PdfRenderer::class.java, realRenderer),
          ClassParameter.from(Int::class.javaPrimitiveType, index))

  @Implementation fun close() = document.close()

  @Implements(PdfRenderer.Page::class)
  class ShadowPage {
    private lateinit var document: PDDocument
    private var index = 0
    private var width = 0
    private var height = 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
      document = Shadow.extract<ShadowPdfRenderer>(renderer).document
      this.index = index
      val box = document.getPage(index).cropBox
      width = box.width.toInt()
      height = box.height.toInt()
    }

    @Implementation fun getIndex() = index

    @Implementation fun getWidth() = width

    @Implementation fun getHeight() = height

    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
      // Android applies destClip, transform and renderMode, but this stub ignores them. It scales
      // the page uniformly by the bitmap width over the page width and copies it from the
      // top-left, clipped to the bitmap.
      val image = PDFRenderer(document).renderImage(index, destination.width / width.toFloat())
      val w = minOf(image.width, destination.width)
      val h = minOf(image.height, destination.height)
      destination.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h)
    }

    @Implementation fun close() {}
  }
}
