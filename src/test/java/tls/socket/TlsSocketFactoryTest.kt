/*
 * Tests TlsSocketFactory against a real TLS server on loopback. Each exchange starts a JSSE server
 * socket holding a certificate the test CA signed, has a thread echo one byte, and reports whether
 * a factory socket sent 42 and read it back. The provider for the Android-only "AndroidCAStore"
 * key store and "X509" key manager names is installed once for the class.
 */
package tls.socket

import java.io.IOException
import java.net.InetAddress
import java.security.KeyStore
import java.security.Security
import java.security.cert.CertificateFactory
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import stubs.AndroidSecurityProvider

class TlsSocketFactoryTest {
  companion object {
    @BeforeClass @JvmStatic fun installAndroidSecurity() = Security.addProvider(AndroidSecurityProvider()).let {}
  }

  private fun resource(name: String) = javaClass.getResourceAsStream("/tls/$name")!!

  private fun withCa() = TlsSocketFactory.TlsOptions().setCertificate(resource("ca.der"))

  /** Serves one connection on loopback with a certificate the test CA signed; true when a byte goes and comes back. */
  private fun exchange(options: TlsSocketFactory.TlsOptions, needClientAuth: Boolean = false): Boolean {
    val keys = KeyStore.getInstance("PKCS12").apply { load(resource("server.p12"), "changeit".toCharArray()) }
    val trusted = KeyStore.getInstance("PKCS12").apply {
      load(null, null)
      setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(resource("ca.der")))
    }
    val context = SSLContext.getInstance("TLS")
    context.init(
        KeyManagerFactory.getInstance("SunX509").apply { init(keys, "changeit".toCharArray()) }.keyManagers,
        TrustManagerFactory.getInstance("PKIX").apply { init(trusted) }.trustManagers,
        null)
    // Port 0 picks a free port and backlog 1 admits a single pending client, bound only to
    // 127.0.0.1. The 10-second accept timeout ends the serving thread if no client connects.
    val server = context.serverSocketFactory.createServerSocket(0, 1, InetAddress.getByName("127.0.0.1")) as SSLServerSocket
    server.needClientAuth = needClientAuth
    server.soTimeout = 10_000
    val serving = thread {
      // runCatching swallows server-side handshake failures, so a refused case shows up only as
      // the client's IOException.
      runCatching { server.accept().use { it.soTimeout = 10_000; it.getOutputStream().write(it.getInputStream().read()) } }
    }
    try {
      TlsSocketFactory(options).createSocket("127.0.0.1", server.localPort).use {
        it.soTimeout = 10_000
        it.getOutputStream().write(42)
        return it.getInputStream().read() == 42
      }
    } catch (e: IOException) {
      return false
    } finally {
      // The server is closed before the join so that an accept still waiting is unblocked.
      server.close()
      serving.join()
    }
  }

  @Test
  fun trustsTheGivenCaAndRefusesItWithTheSystemStore() {
    assertTrue(exchange(withCa()))
    assertFalse(exchange(TlsSocketFactory.TlsOptions()))
  }

  @Test
  fun presentsTheClientKeyFromThePkcs12Stream() {
    assertTrue(exchange(withCa().setKeyStream(resource("client.p12")).setPassword("changeit"), needClientAuth = true))
    assertTrue(exchange(withCa().setKeyStream(resource("client-nopass.p12")), needClientAuth = true))
    assertFalse(exchange(withCa(), needClientAuth = true))
  }
}
