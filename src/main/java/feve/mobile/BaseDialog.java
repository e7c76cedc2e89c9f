package feve.mobile;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import feve.mobile.ui.DialogContent;

/**
 * Dialog with a builder for popups.
 */
public class BaseDialog extends Dialog{

    /**
     * Protected, so only subclasses and classes in this package can construct it.
     */
    protected BaseDialog(){
        super(null);
    }

    /**
     * Dialog builder.
     */
    public static class Builder{

        /**
         * Context
         */
        private Context context;

        /**
         * Dialog content.
         */
        private DialogContent content;

        /**
         * Positive button text.
         */
        private String positiveText;

        /**
         * Constructs a new Builder.
         * @param context Context
         */
        public Builder(Context context){
            this.context=context;
        }

        /**
         * Establece el contenido del dialogo.
         * @param content Contenido
         * @return Builder
         */
        public Builder setContent(DialogContent content){
            // Each setter returns this builder so calls can be chained.
            this.content=content;
            return this;
        }

        /**
         * Establece el texto del botón positivo del dialogo.
         * @param text Texto del botón
         * @param listener listener
         * @return Builder
         */
        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener){
            // Only the button text is stored by this builder.
            this.positiveText=text;
            return this;
        }
    }
}
