/*
 * Callbacks for logging out one or all linked devices; the enum tells which case applies, and
 * mpProp is its analytics value.
 */
package com.norvibex.lanvodex.LanvodexSignal;

public interface LogoutDevice {
    public enum LogoutDeviceEnum {
        ALL("all"),
        ONE("one");
        public final String mpProp;

        LogoutDeviceEnum(String mpProp) {
            this.mpProp = mpProp;
        }
    }

    void showLogOutDialog(int position);
    void logOut();
    void handleFailure(int responseCode, LogoutDeviceEnum logoutDeviceEnum);
    void handleSuccess(LogoutDeviceEnum logoutDeviceEnum);

}
