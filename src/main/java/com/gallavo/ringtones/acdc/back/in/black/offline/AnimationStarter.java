/*
 * Runnable that starts a stored animation on a view. It does nothing when the view has been
 * garbage-collected, when the animation is null, or when the view is GONE.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter
    implements Runnable
{

    /**
     * Held weakly so that a pending run does not keep the view alive.
     */
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation)
    {
        viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public void run()
    {
        View view = viewRef.get();
        if (view != null && animation != null)
        {
            if (view.getVisibility() == View.GONE)
            {
                return;
            } else
            {
                view.startAnimation(animation);
                return;
            }
        } else
        {
            return;
        }
    }
}
