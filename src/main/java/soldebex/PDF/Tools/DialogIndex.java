package soldebex.PDF.Tools;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;

/**
 * Dialog titled "Index" that the user can dismiss with the back key.
 */
class DialogIndex extends AlertDialog {

    public DialogIndex(Context context_) {
        super(context_);
        final LayoutInflater inflater = (LayoutInflater)context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.setCancelable(true);
        this.setTitle("Index");

    }

}
