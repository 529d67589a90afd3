/*
 * Gives Retrofit's Call, Callback and Response types local alias names.
 */
package unnamed

typealias ApiCall<T> = retrofit2.Call<T>
typealias ApiCallback<T> = retrofit2.Callback<T>
typealias ApiResponse<T> = retrofit2.Response<T>
