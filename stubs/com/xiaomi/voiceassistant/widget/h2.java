/* Stand-in for the assistant app's recognition status; plain fields the host sets. */
package com.xiaomi.voiceassistant.widget;

public class h2 {
    public boolean recognizing;
    public boolean gone;

    public boolean isRecognizing() {
        return recognizing;
    }

    public boolean isGone() {
        return gone;
    }
}
