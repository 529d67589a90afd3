// Part of the stand-in for the chat widget library com.zendelin.chatuiku: makes the row views of
// ItemAdapter, one kind per message direction.
package unnamed;

import android.content.Context;
import android.view.View;

public interface ViewFactory {
    View createDefaultView(Context context);

    View createAlternateView(Context context);
}
