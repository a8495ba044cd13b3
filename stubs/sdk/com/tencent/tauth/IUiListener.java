// Stand-in for the QQ SDK's IUiListener: how sign-in and share answers come back; not the real SDK.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
