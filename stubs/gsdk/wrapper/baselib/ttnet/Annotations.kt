// Stand-in for the host SDK's HTTP request annotations, read by the Retrofit stand-in.
package gsdk.wrapper.baselib.ttnet

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Get(val value: String)

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class Query(val value: String)
