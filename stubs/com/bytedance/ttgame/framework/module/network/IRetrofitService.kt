// Stand-in for the host SDK's network service: createNewRetrofit(baseUrl) gives a client that builds
// an API interface from its @Get and @Query annotations.
package com.bytedance.ttgame.framework.module.network

import gsdk.wrapper.baselib.ttnet.Call
import gsdk.wrapper.baselib.ttnet.Get
import gsdk.wrapper.baselib.ttnet.Query
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.net.URLEncoder

interface IRetrofitService {
    fun createNewRetrofit(baseUrl: String): Retrofit
}

class RetrofitService : IRetrofitService {
    override fun createNewRetrofit(baseUrl: String) = Retrofit(baseUrl)
}

class Retrofit(private val baseUrl: String) {

    fun <T> create(api: Class<T>): T = api.cast(Proxy.newProxyInstance(api.classLoader, arrayOf(api)) { _, method, args ->
        val path = method.getAnnotation(Get::class.java).value
        val query = method.parameterAnnotations.withIndex().joinToString("&") { (i, annotations) ->
            val name = annotations.filterIsInstance<Query>().single().value
            name + "=" + URLEncoder.encode(args[i].toString(), "UTF-8")
        }
        val bodyType = (method.genericReturnType as ParameterizedType).actualTypeArguments[0]
        Call<Any>(baseUrl + path + (if (query.isEmpty()) "" else "?$query"), bodyType)
    })
}
