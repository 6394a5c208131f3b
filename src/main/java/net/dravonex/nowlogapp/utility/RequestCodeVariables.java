package net.dravonex.nowlogapp.utility;

/**
 * Each code must differ from the others handled by the same screen so results can be told apart.
 */
public class RequestCodeVariables {

    //INTENT REQUEST CODES
    public static final int INTENT_RESULT_CHECKLIST = 123;

    //PERMISSION REQUEST CODES
    public static final int PERMISSION_REQUEST_WRITE_CODE = 1000;

}
