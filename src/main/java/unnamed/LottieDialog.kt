/*
 * Builds a dialog whose only content is a LottieAnimationView created in code, which plays at
 * once. The asset and loop flag are plain fields that onCreateView reads only then, so
 * withAnimation must come first.
 */
package unnamed

import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.airbnb.lottie.LottieAnimationView

/**
 * A loader dialog playing a Lottie animation from the app's assets.
 */
class LottieDialog : DialogFragment() {
    private var asset = ""
    private var loop = false

    /**
     * Returns this so it can be chained right after construction.
     */
    fun withAnimation(asset: String, loop: Boolean): LottieDialog {
        this.asset = asset
        this.loop = loop
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LottieAnimationView(activity).apply {
            setAnimation(asset)
            loop(loop)
            playAnimation()
        }
}
