/*
 * Declares the server's HTTP endpoints as Retrofit suspend calls. Login sends no header. Ping,
 * logout and the measure download carry the session in Authorization. Reading upload is
 * authenticated by an API key instead.
 */
package mu.controlautomation.cadigit.mobile.data.remote

import mu.controlautomation.cadigit.mobile.data.remote.dto.LoginRequest
import mu.controlautomation.cadigit.mobile.data.remote.dto.LoginResponse
import mu.controlautomation.cadigit.mobile.data.remote.dto.MeasureDto
import mu.controlautomation.cadigit.mobile.data.remote.dto.MeasurementsResponse
import mu.controlautomation.cadigit.mobile.data.remote.dto.PingResponse
import mu.controlautomation.cadigit.mobile.data.remote.dto.StandardMeasurementDto
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

/** Contrat HTTP de CADIGIT Link utilisé par l'application. */
interface CadigitLinkApi {

    /**
     * Paths have no leading slash, so Retrofit resolves them under the base URL's own path.
     */
    @POST("api/mobile/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @GET("api/mobile/ping")
    suspend fun ping(@Header("Authorization") authorization: String): PingResponse

    /**
     * Logout answers with the same body shape as ping.
     */
    @POST("api/mobile/logout")
    suspend fun logout(@Header("Authorization") authorization: String): PingResponse

    /**
     * The body is a plain JSON array of measures.
     */
    @GET("api/mobile/measures")
    suspend fun getMeasures(@Header("Authorization") authorization: String): List<MeasureDto>

    /** Lot de relevés des mesures d'une même clé API. */
    @POST("api/measurements")
    suspend fun sendMeasurements(
        @Header("X-Api-Key") apiKey: String,
        @Body measurements: List<StandardMeasurementDto>,
    ): MeasurementsResponse
}
