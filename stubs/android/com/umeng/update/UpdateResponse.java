// Stand-in for Umeng update's com.umeng.update.UpdateResponse: the stub never finds an update.
package com.umeng.update;

public class UpdateResponse {
    public final boolean hasUpdate;

    UpdateResponse(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }
}
