// Stand-in for the host SDK's HTTP call: a() performs the GET and returns the response, whose f()
// is the body parsed by Gson into the declared type.
package gsdk.wrapper.baselib.ttnet

import com.google.gson.Gson
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL

class Call<T>(private val url: String, private val bodyType: Type) {

    fun a(): Response<T> {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            return Response(Gson().fromJson(body, bodyType))
        } finally {
            connection.disconnect()
        }
    }
}

class Response<T>(private val body: T) {
    fun f(): T = body
}
