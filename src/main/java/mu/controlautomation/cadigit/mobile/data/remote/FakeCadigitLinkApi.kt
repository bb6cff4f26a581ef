/*
 * Answers the CadigitLinkApi calls from memory. Login hands out a fixed token. Ping and
 * getMeasures accept only "Bearer " followed by that token and otherwise throw an HTTP 401 built
 * by httpError. Every returned measure carries a fixed api key, and sendMeasurements requires that
 * key, so a caller must take it from a fetched measure before sending. No call changes any state,
 * so logout clears nothing.
 */
package mu.controlautomation.cadigit.mobile.data.remote

import kotlinx.coroutines.delay
import mu.controlautomation.cadigit.mobile.data.remote.dto.ChoiceDto
import mu.controlautomation.cadigit.mobile.data.remote.dto.LinkUserDto
import mu.controlautomation.cadigit.mobile.data.remote.dto.LoginRequest
import mu.controlautomation.cadigit.mobile.data.remote.dto.LoginResponse
import mu.controlautomation.cadigit.mobile.data.remote.dto.MeasureDto
import mu.controlautomation.cadigit.mobile.data.remote.dto.MeasurementResultDto
import mu.controlautomation.cadigit.mobile.data.remote.dto.MeasurementsResponse
import mu.controlautomation.cadigit.mobile.data.remote.dto.PingResponse
import mu.controlautomation.cadigit.mobile.data.remote.dto.StandardMeasurementDto
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.HttpException
import retrofit2.Response

/**
 * Implémentation en mémoire du contrat CADigit Link, sans serveur.
 * Aucun appel réseau : les réponses sont simulées localement, certaines après un court délai.
 */
object FakeCadigitLinkApi : CadigitLinkApi {

    /**
     * Returned by every successful login and compared against the Authorization value by ping and
     * getMeasures.
     */
    private const val TOKEN = "demo-token"
    /**
     * Stored in each measure and the only key sendMeasurements accepts.
     */
    private const val API_KEY = "demo-api-key"

    /**
     * Eight measures covering the FREE_NUMBER, RANGE, CHOICE and FREE_TEXT kinds. Only the RANGE
     * entries fill the two numeric slots after the kind, and only the CHOICE entries carry value
     * and label options.
     */
    private val MEASURES = listOf(
        MeasureDto(1, "ELEC-GEN", "Compteur électrique général", "Index du compteur principal, local TGBT", "Bâtiment A", "kWh", "FREE_NUMBER", null, null, 1, emptyList(), API_KEY),
        MeasureDto(2, "CF-01-TEMP", "Température chambre froide n°1", null, "Bâtiment A", "°C", "RANGE", -25.0, -15.0, 1, emptyList(), API_KEY),
        MeasureDto(3, "EAU-GEN", "Compteur d'eau général", null, "Bâtiment A", "m³", "FREE_NUMBER", null, null, 0, emptyList(), API_KEY),
        MeasureDto(4, "AIR-PRES", "Pression réseau air comprimé", null, "Atelier", "bar", "RANGE", 6.0, 8.0, 2, emptyList(), API_KEY),
        MeasureDto(5, "CUVE-FIOUL", "Niveau cuve fioul", null, "Atelier", "%", "CHOICE", null, null, null, listOf(
            ChoiceDto(100.0, "Pleine"), ChoiceDto(75.0, "3/4"), ChoiceDto(50.0, "1/2"), ChoiceDto(25.0, "1/4"), ChoiceDto(0.0, "Vide")
        ), API_KEY),
        MeasureDto(6, "PR-01-ETAT", "État pompe de relevage", null, "Station de pompage", null, "CHOICE", null, null, null, listOf(
            ChoiceDto(1.0, "Fonctionnement normal"), ChoiceDto(2.0, "Fonctionnement dégradé"), ChoiceDto(3.0, "Hors service")
        ), API_KEY),
        MeasureDto(7, "PR-01-HEURES", "Compteur horaire pompe", null, "Station de pompage", "h", "FREE_NUMBER", null, null, 0, emptyList(), API_KEY),
        MeasureDto(8, "RONDE-OBS", "Observations de ronde", null, "Station de pompage", null, "FREE_TEXT", null, null, null, emptyList(), API_KEY)
    )

    override suspend fun login(request: LoginRequest): LoginResponse {
        delay(400)
        // Any non-blank username and password succeed, with no check against stored credentials.
        // The returned user echoes the given username.
        if (request.username.isBlank() || request.password.isBlank()) throw httpError(401)
        return LoginResponse(TOKEN, LinkUserDto(1, request.username, "visitor", 1))
    }

    override suspend fun ping(authorization: String): PingResponse {
        // The comparison is exact and case-sensitive, so "bearer demo-token" or a missing prefix
        // gives 401.
        if (authorization != "Bearer $TOKEN") throw httpError(401)
        return PingResponse("ok")
    }

    /**
     * Succeeds for any header, even an invalid one.
     */
    override suspend fun logout(authorization: String): PingResponse = PingResponse("ok")

    override suspend fun getMeasures(authorization: String): List<MeasureDto> {
        delay(400)
        // The delay runs before this check, so a bad token still waits 400 ms before failing.
        if (authorization != "Bearer $TOKEN") throw httpError(401)
        return MEASURES
    }

    override suspend fun sendMeasurements(
        apiKey: String,
        measurements: List<StandardMeasurementDto>,
    ): MeasurementsResponse {
        delay(600)
        if (apiKey != API_KEY) throw httpError(401)
        // Yields one "stored" result per input, indexed by position regardless of content. For
        // example, three measurements give indices 0, 1 and 2, and an empty list gives an empty
        // list.
        return MeasurementsResponse(measurements.mapIndexed { index, _ -> MeasurementResultDto(index, "stored") })
    }

    /** Fabrique une erreur HTTP avec le code donné et un corps vide. */
    private fun httpError(code: Int): HttpException =
        HttpException(Response.error<Any>(code, "".toResponseBody(null)))
}
