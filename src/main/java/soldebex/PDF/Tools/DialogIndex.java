/*
 * A cancelable alert dialog with its title set to the fixed text "Index"; it adds no content or
 * buttons.
 */
package soldebex.PDF.Tools;

import android.app.AlertDialog;
import android.content.Context;

class DialogIndex extends AlertDialog {

    public DialogIndex(Context context_) {
        super(context_);

        this.setCancelable(true);
        this.setTitle("Index");

    }

}
