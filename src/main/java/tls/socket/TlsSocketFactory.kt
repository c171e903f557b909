/*
 * Builds an SSLSocketFactory whose trust comes either from one supplied CA certificate or from the
 * Android CA store, and whose client identity can come from a PKCS12 stream. TlsOptions collects
 * these inputs, and the init block reads them once to build a TLSv1.2 SSLContext whose socket
 * factory becomes delegate. Each createSocket overload forwards to delegate and then limits the
 * socket to TLSv1 through TLSv1.2, while cipher suite queries pass straight through.
 */
package tls.socket

import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.Socket
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory

class TlsSocketFactory
@Throws(
    IOException::class,
    KeyManagementException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    UnrecoverableKeyException::class,
    CertificateException::class
)
constructor(options: TlsOptions) : SSLSocketFactory() {
  private val name: String = "SocketFactory"
  private val trustManagerFactory: TrustManagerFactory =
      TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
  private val delegate: SSLSocketFactory

  // Trust follows the key store the factory was initialised with
  private val trustManagers: Array<TrustManager>
    get() = trustManagerFactory.trustManagers

  @Throws(IOException::class)
  override fun createSocket(): Socket {
    // Setting protocols before any handshake fixes the versions the handshake may negotiate;
    // setEnabledProtocols throws IllegalArgumentException for a name the provider does not
    // support.
    val socket = delegate.createSocket() as SSLSocket
    socket.enabledProtocols = arrayOf("TLSv1", "TLSv1.1", "TLSv1.2")
    return socket
  }

  @Throws(IOException::class)
  override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
    // Layers TLS over the already connected socket s; with autoClose true, closing the TLS socket
    // also closes s.
    val socket =
        delegate.createSocket(
            s,
            host,
            port,
            autoClose
        ) as SSLSocket
    socket.enabledProtocols = arrayOf("TLSv1", "TLSv1.1", "TLSv1.2")
    return socket
  }

  @Throws(IOException::class)
  override fun createSocket(host: String, port: Int): Socket {
    val socket =
        delegate.createSocket(
            host,
            port
        ) as SSLSocket
    socket.enabledProtocols = arrayOf("TLSv1", "TLSv1.1", "TLSv1.2")
    return socket
  }

  @Throws(IOException::class)
  override fun createSocket(
      host: String,
      port: Int,
      localHost: InetAddress,
      localPort: Int
  ): Socket {
    val socket =
        delegate.createSocket(
            host,
            port,
            localHost,
            localPort
        ) as SSLSocket
    socket.enabledProtocols = arrayOf("TLSv1", "TLSv1.1", "TLSv1.2")
    return socket
  }

  @Throws(IOException::class)
  override fun createSocket(host: InetAddress, port: Int): Socket {
    val socket =
        delegate.createSocket(
            host,
            port
        ) as SSLSocket
    socket.enabledProtocols = arrayOf("TLSv1", "TLSv1.1", "TLSv1.2")
    return socket
  }

  @Throws(IOException::class)
  override fun createSocket(
      address: InetAddress,
      port: Int,
      localAddress: InetAddress,
      localPort: Int
  ): Socket {
    val socket =
        delegate.createSocket(
            address,
            port,
            localAddress,
            localPort
        ) as SSLSocket
    socket.enabledProtocols = arrayOf("TLSv1", "TLSv1.1", "TLSv1.2")
    return socket
  }

  override fun getDefaultCipherSuites(): Array<String> {
    return delegate.defaultCipherSuites
  }

  override fun getSupportedCipherSuites(): Array<String> {
    return delegate.supportedCipherSuites
  }

  // Runs after the property initializers above it in textual order, so trustManagerFactory already
  // exists here, and trustManagers reads it only after init(keyStore).
  init {
    val keyManagerFactory = KeyManagerFactory.getInstance("X509")
    val keyStore: KeyStore = if (options.hasCertificate()) {
      val caKeyStore = KeyStore.getInstance(KeyStore.getDefaultType())
      // Loading with null creates an empty store, so the supplied CA becomes the only trusted
      // certificate and system CAs are not added.
      caKeyStore.load(null, null)
      val caInput = options.getCertificate()
      val factory = CertificateFactory.getInstance("X.509")
      // generateCertificate reads one certificate from the stream and does not close it here; the
      // entry's alias is the subject's distinguished name.
      val ca = factory.generateCertificate(caInput) as X509Certificate
      caKeyStore.setCertificateEntry(
          ca.subjectX500Principal.name,
          ca
      )
      caKeyStore
    } else {
      // Without a certificate, trust uses the Android CA store, which holds the device's installed
      // CA certificates.
      val defaultKeyStore = KeyStore.getInstance("AndroidCAStore")
      defaultKeyStore.load(null)
      defaultKeyStore
    }
    trustManagerFactory.init(keyStore)
    if (options.hasKeyStore()) {
      val clientKeyStore = KeyStore.getInstance("PKCS12")
      val keyStream = options.getKeyStream()
      // A null or empty password becomes an empty char array, which is used both to open the
      // PKCS12 store and to recover its keys.
      val password = if (options.hasPassword()) options.getPassword()!!.toCharArray() else charArrayOf()
      clientKeyStore.load(
          keyStream,
          password
      )
      keyManagerFactory.init(
          clientKeyStore,
          password
      )
    } else {
      // Initialised with no key store, so the factory holds no client keys to present.
      keyManagerFactory.init(
          null,
          null
      )
    }
    val sslContext = SSLContext.getInstance("TLSv1.2")
    sslContext.init(
        keyManagerFactory.keyManagers,
        trustManagers,
        SecureRandom()
    )
    delegate = sslContext.socketFactory
  }

  class TlsOptions {
    private var keyStream: InputStream? = null
    private var password: String? = null
    private var certificate: InputStream? = null

    fun getKeyStream(): InputStream? {
      return keyStream
    }

    fun getPassword(): String? {
      return password
    }

    fun getCertificate(): InputStream? {
      return certificate
    }

    fun hasCertificate(): Boolean {
      return certificate != null
    }

    fun hasKeyStore(): Boolean {
      return keyStream != null
    }

    fun hasPassword(): Boolean {
      // An empty string is treated like null here.
      return password != null && password != ""
    }

    /**
     * Each setter returns this so that options can be chained before they are passed to the
     * constructor.
     */
    fun setCertificate(certificate: InputStream?): TlsOptions {
      this.certificate = certificate
      return this
    }

    fun setKeyStream(keyStream: InputStream?): TlsOptions {
      this.keyStream = keyStream
      return this
    }

    fun setPassword(password: String?): TlsOptions {
      this.password = password
      return this
    }
  }
}
