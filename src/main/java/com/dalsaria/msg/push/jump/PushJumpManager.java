/*
 * Declares the callback that PushManager.jump uses to hand over redirect jumps.
 */
package com.dalsaria.msg.push.jump;

public class PushJumpManager {

    /** Decides a jump that has a redirect; gets the jump's bean. */
    public interface JumpCallback {
        void onJump(Object object);
    }
}
