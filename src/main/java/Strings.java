/**
 * The texts of the ad layer's screens.
 */
final class Strings {
    static final String errorTitle = "Error";

    static final String errorMessage = "The service could not be reached. Please try again later.";

    /**
     * This is also each ad's form title, which the tests wait for.
     */
    static final String menuTitle = "Lubaja";
}
