// Back-end stand-in for this project: the setting that points the app at it. The app's URLs stay as
// they are (https://<host>.example/hconnect/App/<name>.php, the PHP server that can't be had); a Fuel
// request interceptor sends every *.example request to the stand-in (BackEnd.kt) on 127.0.0.1, which
// answers from what it holds. Requests to other hosts are left alone.
package standin

import com.github.kittinunf.fuel.core.FuelManager
import java.net.URL

object AppLink {
    @Volatile private var port: Int = 0
    private var installedOn: FuelManager? = null

    /**
     * Sends every request whose host ends with ".example" to http://127.0.0.1:[port], keeping the
     * path and query. Installs the interceptor on FuelManager.instance once (again only if that
     * instance has been replaced); calling again just changes the port.
     */
    @Synchronized
    fun pointAt(port: Int) {
        require(port in 1..65535) { "bad port $port" }
        this.port = port
        val manager = FuelManager.instance
        if (installedOn !== manager) {
            manager.addRequestInterceptor { next ->
                { req ->
                    val p = this.port
                    if (p != 0 && req.url.host.lowercase().endsWith(".example")) req.url = URL("http", "127.0.0.1", p, req.url.file)
                    next(req)
                }
            }
            installedOn = manager
        }
    }

    /** Stops rewriting: *.example requests go out unchanged again (the interceptor stays, inert). */
    @Synchronized
    fun clear() { port = 0 }
}
