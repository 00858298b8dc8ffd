// Stand-in for the vivo push SDK's IPushActionListener: the state of a push switch (0 is success).
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
