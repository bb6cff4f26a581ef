/*
 * Checks three rules that need no Android runtime. The first is how ValueValidator judges a typed
 * value against a Measure. The second is how toEntity turns a server MeasureDto into a stored
 * entity or drops it. The third is which HTTP errors sessionEndMessage turns into a session-ending
 * message. Each case pairs an input with its exact expected result, so any change in wording,
 * trimming or number format fails here.
 */
package mu.controlautomation.cadigit.mobile

import mu.controlautomation.cadigit.mobile.data.remote.dto.ChoiceDto
import mu.controlautomation.cadigit.mobile.data.remote.dto.MeasureDto
import mu.controlautomation.cadigit.mobile.data.repository.mobileOptionMessage
import mu.controlautomation.cadigit.mobile.data.repository.sessionEndMessage
import mu.controlautomation.cadigit.mobile.data.repository.toEntity
import mu.controlautomation.cadigit.mobile.domain.ValidationResult.Invalid
import mu.controlautomation.cadigit.mobile.domain.ValidationResult.Valid
import mu.controlautomation.cadigit.mobile.domain.ValueValidator
import mu.controlautomation.cadigit.mobile.domain.model.Choice
import mu.controlautomation.cadigit.mobile.domain.model.Measure
import mu.controlautomation.cadigit.mobile.domain.model.MeasureType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

/** Rules the jobs rest on: value checks, measures from the server, session-end messages. */
class RulesTest {

    /**
     * Builds a Measure with fixed id, code and label and one choice whose value is "2". CHOICE
     * cases can then try a listed and an unlisted value, while only type and bounds vary.
     */
    private fun measure(type: MeasureType, min: Double? = null, max: Double? = null, decimals: Int? = null) =
        Measure("1", "C", "L", null, null, null, type, min, max, decimals, listOf(Choice("2", "Marche")))

    @Test
    fun valuesAreCheckedAgainstTheirMeasure() {
        // Bounds -25 to -15 with one decimal. "-18,5" is accepted with its comma turned into a
        // point, "-18.55" fails on its second decimal, and -25.1 and -14.9 lie just outside each
        // bound.
        val range = measure(MeasureType.RANGE, min = -25.0, max = -15.0, decimals = 1)
        listOf(
            ValueValidator.validate(range, "  ") to Invalid("Veuillez saisir une valeur"),
            ValueValidator.validate(range, "-18,5") to Valid("-18.5"),
            ValueValidator.validate(range, "douze") to Invalid("Valeur numérique attendue"),
            ValueValidator.validate(range, "-18.55") to Invalid("1 décimale(s) maximum"),
            ValueValidator.validate(range, "-25.1") to Invalid("La valeur doit être supérieure ou égale à -25"),
            ValueValidator.validate(range, "-14,9") to Invalid("La valeur doit être inférieure ou égale à -15"),
            ValueValidator.validate(measure(MeasureType.FREE_NUMBER, max = 1.0, decimals = 0), "007") to Valid("7"),
            ValueValidator.validate(measure(MeasureType.FREE_NUMBER, decimals = 0), "1.5") to Invalid("Nombre entier attendu"),
            ValueValidator.validate(measure(MeasureType.CHOICE), " 2 ") to Valid("2"),
            ValueValidator.validate(measure(MeasureType.CHOICE), "3") to Invalid("Veuillez choisir une valeur dans la liste"),
            ValueValidator.validate(measure(MeasureType.FREE_TEXT), " RAS ") to Valid("RAS"),
        ).forEach { (actual, expected) -> assertEquals(expected, actual) }
        // allowsNegative follows min: true for min -25, false for min 6.
        assertEquals(listOf(true, false), listOf(range.allowsNegative, measure(MeasureType.RANGE, min = 6.0).allowsNegative))
    }

    @Test
    fun serverMeasuresBecomeEntitiesOnlyWhenUsable() {
        fun dto(type: String, choices: List<ChoiceDto> = emptyList(), apiKey: String? = "k") =
            MeasureDto(5, "CUVE", "Cuve", type = type, choices = choices, apiKey = apiKey)
        // Choice values arrive as doubles and are expected as text without a trailing ".0": 100.0
        // becomes "100" and 0.5 stays "0.5". The argument 3 becomes sortOrder.
        val entity = dto("CHOICE", listOf(ChoiceDto(100.0, "Pleine"), ChoiceDto(0.5, "Trace"))).toEntity(3)!!
        assertEquals(listOf(Choice("100", "Pleine"), Choice("0.5", "Trace")), entity.choices)
        assertEquals(listOf("5", "k", "3"), listOf(entity.id, entity.apiKey, entity.sortOrder.toString()))
        // A null entity is expected in three cases: the type is not an exact known name
        // ("free_number" in lower case), a CHOICE measure has no choices, or the API key is blank.
        assertNull(dto("free_number").toEntity(0))
        assertNull(dto("CHOICE").toEntity(0))
        assertNull(dto("FREE_TEXT", apiKey = " ").toEntity(0))
    }

    @Test
    fun sessionEndMessagesFollowTheCodeAndTheServerDetail() {
        // Builds the HttpException Retrofit raises for a failed call, with the given status, the
        // raw body text and no media type.
        fun error(code: Int, body: String = "") = HttpException(Response.error<Any>(code, body.toResponseBody(null)))
        // Among these cases only 401 and 403 give a message. The same body under 500 gives null,
        // and a 401 gives one only with the session-closed body.
        assertNull(error(500, "Mobile session closed").sessionEndMessage())
        assertNull(error(401).sessionEndMessage())
        assertEquals("Votre compte a été désactivé dans CADIGIT Link.", error(403).sessionEndMessage())
        assertEquals(
            "Votre session a été fermée depuis CADIGIT Link. Reconnectez-vous.",
            error(401, "Mobile session closed").sessionEndMessage(),
        )
        // A 403 whose body is exactly the option text gives the same message as an empty detail,
        // which names the ended trial. A detail after the colon naming another operator gives the
        // other-operator message instead.
        assertEquals(mobileOptionMessage(""), error(403, "Mobile option required").sessionEndMessage())
        assertEquals(
            "L'abonnement ne comprend pas l'option Mobile : l'essai est réservé à un autre opérateur. " +
                "Contactez votre responsable.",
            mobileOptionMessage("Mobile option required: another operator"),
        )
        assert(mobileOptionMessage("").contains("l'essai de 20 h est terminé"))
    }
}
