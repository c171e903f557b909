// Stand-in for two security services that Android provides and neither a JVM nor Robolectric does:
// the system CA store, KeyStore type "AndroidCAStore", holding this machine's trusted CA certificates
// (the JVM's default trust store) read-only, and the KeyManagerFactory algorithm name "X509", handed
// to the JVM's PKIX key managers. Install with Security.addProvider(AndroidSecurityProvider()).
package stubs

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.cert.Certificate
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.KeyManagerFactorySpi
import javax.net.ssl.ManagerFactoryParameters

class AndroidSecurityProvider : Provider("AndroidSecurityStandIn", "1.0", "Android security stand-in") {
  init {
    put("KeyStore.AndroidCAStore", Spi::class.java.name)
    put("KeyManagerFactory.X509", X509KeyManagers::class.java.name)
  }

  class X509KeyManagers : KeyManagerFactorySpi() {
    private val pkix = KeyManagerFactory.getInstance("PKIX")

    override fun engineInit(keyStore: KeyStore?, password: CharArray?) = pkix.init(keyStore, password)

    override fun engineInit(spec: ManagerFactoryParameters?) = pkix.init(spec)

    override fun engineGetKeyManagers(): Array<KeyManager> = pkix.keyManagers
  }

  class Spi : KeyStoreSpi() {
    private val store = KeyStore.getInstance(KeyStore.getDefaultType())

    /**
     * Whatever stream is passed, this loads the JVM's own cacerts file. The aliases and
     * certificates are therefore the ones the host JVM trusts, not an Android device's system CAs.
     */
    override fun engineLoad(stream: InputStream?, password: CharArray?) =
        File(System.getProperty("java.home"), "lib/security/cacerts").inputStream().use { store.load(it, null) }

    override fun engineAliases() = store.aliases()

    override fun engineContainsAlias(alias: String) = store.containsAlias(alias)

    override fun engineSize() = store.size()

    override fun engineIsKeyEntry(alias: String) = false

    override fun engineIsCertificateEntry(alias: String) = store.isCertificateEntry(alias)

    override fun engineGetCertificate(alias: String): Certificate? = store.getCertificate(alias)

    override fun engineGetCertificateAlias(cert: Certificate): String? = store.getCertificateAlias(cert)

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetKey(alias: String, password: CharArray?): Key? = null

    override fun engineGetCreationDate(alias: String) = store.getCreationDate(alias)

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = readOnly()

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = readOnly()

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = readOnly()

    override fun engineDeleteEntry(alias: String) = readOnly()

    override fun engineStore(stream: OutputStream?, password: CharArray?) = readOnly()

    private fun readOnly(): Nothing = throw UnsupportedOperationException("the system CA store is read-only")
  }
}
