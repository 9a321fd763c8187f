import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** A page's form posts its fields; an answer that names the user makes the home screen greet that name. */
public class FormTest {
    /** Starts, checks the home screen greets no one, presses Start and the link in the first ad. */
    private static void openTheClubPage() throws Exception {
        Phone.start();
        Phone.waitForScreen("MainMenuCanvas");
        assertTrue(Phone.drawnText().contains("Unregistered"));
        Phone.key(Phone.FIRE);
        Phone.waitForText("Play more games!");
        Phone.click("Join the club");
        Phone.waitForText("name:NameValuePair");
    }

    @Test
    public void aFormPostsItsFieldsAndTheAnswerNamesTheUser() throws Exception {
        Phone.fresh();
        // With the server menu cleared, the home screen is the plain MainMenuCanvas, which draws
        // the greeting.
        Phone.serve().menu.clear();
        openTheClubPage();
        ((TextField) ((Form) Phone.current()).get(1)).setString("Ann Lee");
        Phone.click("Join");
        Phone.waitForText("Welcome to the club, Ann Lee!");
        // The form-encoded body turns the space into '+'.
        assertTrue(Phone.server.received.contains("POST " + StandInServer.ADS + "/join name=Ann+Lee"));
        // TOC record 1 keeps the name from the answer, and the home screen greets it.
        assertEquals("Ann Lee", Phone.record("AdCacheTOC", 1));
        Phone.start();
        Phone.waitForScreen("MainMenuCanvas");
        assertTrue(Phone.drawnText(), Phone.drawnText().contains("Welcome Ann Lee"));
    }

    @Test
    public void aGetFormSendsItsFieldsInTheUrl() throws Exception {
        Phone.fresh();
        Phone.serve();
        openTheClubPage();
        Phone.click("Ask");
        Phone.waitForText("Welcome to the club, Bo!");
        // A GET form sends its fields in the query string. "Bo" is the field's preset value.
        assertTrue(Phone.server.received.contains("GET " + StandInServer.ADS + "/join?name=Bo "));
        assertEquals("Bo", Phone.record("AdCacheTOC", 1));
    }
}
