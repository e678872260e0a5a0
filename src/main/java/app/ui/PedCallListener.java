/*
 * Callback for a ped call outcome: a CallCode result, an error, or dismissal.
 */
package app.ui;

import app.model.CallCode;

interface PedCallListener
{
    void onResult(CallCode result);
    void onError();
    void onDismiss();
}
