package consent.location

import com.usercentrics.sdk.v2.language.LanguageService
import com.usercentrics.sdk.v2.location.LocationSource
import com.usercentrics.sdk.v2.location.data.LocationData
import kotlin.coroutines.cancellation.CancellationException

class LocationProvider(private val languageService: LanguageService) : LocationSource {
    override suspend fun fetchLocation(country: String?, region: String?, language: String?): Result<LocationData> {
        // Any exception but a cancellation, including a null code or location after load, comes
        // back as a failure instead of being thrown.
        return try {
            languageService.load(country, region, language)
            Result.success(
                LocationData(
                    language = languageService.languageCode()!!,
                    region = languageService.location()!!
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
