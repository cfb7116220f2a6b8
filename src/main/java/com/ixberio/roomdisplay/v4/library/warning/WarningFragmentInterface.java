/*
 * Operations WarningEvent needs from the overlay: visibility of the warning, the repair button and
 * progress, the message text, the host activity, and registration of the event.
 */
package com.ixberio.roomdisplay.v4.library.warning;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;

public interface WarningFragmentInterface {
    void hideWarning();
    void showWarning();
    void showProgress();
    void hideProgress();
    void setWarningText(String message);
    String getWarningText();
    void showRepairWarning();
    void hideRepairWarning();
    GoGetActivity getMain();

    void registerWarningEvent(WarningEvent warningEvent);
}
