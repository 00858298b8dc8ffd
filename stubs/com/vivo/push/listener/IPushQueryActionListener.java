// Stand-in for the vivo push SDK's IPushQueryActionListener: the answer to a regId query.
package com.vivo.push.listener;

public interface IPushQueryActionListener {
    void onSuccess(String value);

    void onFail(Integer code);
}
