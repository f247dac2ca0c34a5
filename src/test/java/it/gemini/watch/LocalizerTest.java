/*
 * Checks how Localizer picks its language: a choice saved with setLingua beats the one from
 * setLinguaTel, a Brazilian code gives the pt-BR speech locale but Portugal's texts, and with
 * nothing saved the system locale decides. Each test starts and ends with empty preferences and a
 * reset language. After changing the locale, the tests call resetLanguage before they read the
 * language again.
 */
package it.gemini.watch;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which of the nine languages the texts come in: the chosen one, the phone's, then the system's. */
@RunWith(RobolectricTestRunner.class)
public class LocalizerTest {
    Prefs prefs;
    /**
     * The JVM default locale when the test object is made. tearDown restores it because the second
     * test switches it to Japanese and then Catalan, and other tests in the same JVM would see
     * that.
     */
    final Locale system = Locale.getDefault();

    @Before
    public void setUp() {
        prefs = new Prefs(RuntimeEnvironment.getApplication());
        // The static context is set for each test and nulled in tearDown, so it never outlives the
        // test that set it.
        Prefs.appContext = RuntimeEnvironment.getApplication();
        prefs.p.edit().clear().commit();
        Localizer.resetLanguage();
    }

    @After
    public void tearDown() {
        Locale.setDefault(system);
        prefs.p.edit().clear().commit();
        Localizer.resetLanguage();
        Prefs.appContext = null;
    }

    @Test
    public void chosenLanguageWinsOverThePhoneOne() {
        prefs.setLinguaTel("fr");
        assertEquals("Aucun événement dans votre agenda.", Localizer.getText("noEvents"));
        prefs.setLingua("de");
        assertEquals("Keine Termine in deinem Kalender.", Localizer.getText("noEvents"));
        assertEquals("WhatsApp an Sam", Localizer.getText("waFor", "Sam"));
        // The same key with a name ending in " · Telegram": the expected text names Telegram and
        // drops the suffix, so waFor takes the app from the name.
        assertEquals("Telegram an Sam", Localizer.getText("waFor", "Sam · Telegram"));
    }

    @Test
    public void brazilianFallsBackToPortugalAndUnknownOnesToEnglish() {
        prefs.setLinguaTel("br");
        assertEquals("pt-BR", Localizer.getSpeechLocale());
        assertEquals("Nenhum evento na sua agenda.", Localizer.getText("noEvents"));
        // With no Brazilian text the Portugal one is used.
        assertEquals("pt", Localizer.pickByLanguage("it", "en", "es", "fr", "pt"));
        // Without saved choices the system locale decides; one of no listed language gives English.
        prefs.p.edit().clear().commit();
        Locale.setDefault(new Locale("ja", "JP"));
        Localizer.resetLanguage();
        assertEquals("en", Localizer.getLanguageCode());
        Locale.setDefault(new Locale("ca", "ES"));
        Localizer.resetLanguage();
        // Catalan is not a listed language either, yet the expected text is Spanish and not
        // English, so here the country ES decides.
        assertEquals("No hay eventos en el calendario.", Localizer.getText("noEvents"));
    }
}
