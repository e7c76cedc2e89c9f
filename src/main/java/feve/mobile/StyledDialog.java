/*
 * Builds a popup dialog with a custom theme, a content view supplied by the caller and up to two
 * buttons. The Builder stores the view, texts and listeners through chained setters. create
 * inflates vista_popup, sizes the content by screen width, places the view in relativeContenedor,
 * wires the buttons and returns the dialog. Buttons with no text are hidden, and a button's
 * listener receives the dialog and its BUTTON_POSITIVE or BUTTON_NEGATIVE code.
 */
package feve.mobile;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import feve.mobile.ui.UiUtils;

public class StyledDialog extends Dialog{

    /**
     * Constructor
     * @param context Context
     * @param theme Theme
     */
    public StyledDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * OnClickListener here resolves to DialogInterface.OnClickListener, inherited through Dialog.
     * The setters can be called in any order before create, and one Builder can create several
     * dialogs.
     */
    public static class Builder{

        /**
         * Context
         */
        private Context context;

        /**
         * Dialog content.
         */
        private View view;

        /**
         * Positive button text.
         */
        private String positiveText;

        /**
         * Negative button text
         */
        private String negativeText;

        /**
         * Positive button listener.
         */
        private OnClickListener positiveListener;

        /**
         * Negative button listener.
         */
        private OnClickListener negativeListener;

        /**
         * Constructs a new StyledDialog.Builder.
         * @param context Context
         */
        public Builder(Context context) {
            this.context = context;
            this.view=null;
        }

        /**
         * Establece el contenido del dialogo.
         * @param view view
         * @return Builder
         */
        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /**
         * Establece el botón positivo del dialogo.
         * @param text Texto del botón
         * @param listener listener
         * @return Builder
         */
        public Builder setPositiveButton(String text,OnClickListener listener) {
            this.positiveText=text;
            this.positiveListener=listener;
            return this;
        }

        /**
         * Establece el botón negativo del dialogo.
         * @param text Texto del botón
         * @param listener listener
         * @return Builder
         */
        public Builder setNegativeButton(String text,OnClickListener listener) {
            this.negativeText=text;
            this.negativeListener=listener;
            return this;
        }

        /**
         * Creates the dialog.
         * @return dialog instance.
         */
        public StyledDialog create() {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Every dialog this builder makes uses the R.style.Dialog theme.
            final StyledDialog dialog = new StyledDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.vista_popup, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Insertamos el contenido
            float dialogWidth;
            WindowManager wm=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display=wm.getDefaultDisplay();
            // Compares the display width in pixels with 300 and 250, then converts the chosen dp
            // width to pixels: a 720-pixel display gets 285 dp, a 260-pixel one gets 245 dp, and
            // anything narrower gets 225 dp.
            if(display.getWidth()>=300){
                dialogWidth=UiUtils.dpToPx(285,context);
            }else if(display.getWidth()>=250){
                dialogWidth=UiUtils.dpToPx(245,context);
            }else{
                dialogWidth=UiUtils.dpToPx(225,context);
            }
            // Without a view the container stays empty and only the buttons show.
            if(view!=null){
                ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams((int)dialogWidth,ViewGroup.LayoutParams.WRAP_CONTENT);
                RelativeLayout relLayout = (RelativeLayout)layout.findViewById(R.id.relativeContenedor);
                relLayout.addView(view, lparams);
            }

            // Cargamos las vistas
            if(positiveText!=null){
                ((Button)layout.findViewById(R.id.positiveButtonPopup)).setText(positiveText);
                // With text but no listener, the button shows and does nothing when tapped.
                // Nothing here dismisses the dialog, so the listener must do that. The listener
                // field is read from the builder at click time, so a later setPositiveButton on
                // the same builder changes what dialogs already created call.
                if(positiveListener!=null){
                    ((Button)layout.findViewById(R.id.positiveButtonPopup)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            positiveListener.onClick(dialog,DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            }else{
                layout.findViewById(R.id.positiveButtonPopup).setVisibility(View.GONE);
            }

            // Works like the positive button: no text hides the button, and no listener leaves it
            // inert.
            if(negativeText!=null){
                ((Button)layout.findViewById(R.id.negativeButtonPopup)).setText(negativeText);
                if(negativeListener!=null){
                    ((Button)layout.findViewById(R.id.negativeButtonPopup)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            negativeListener.onClick(dialog,DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            }else{
                layout.findViewById(R.id.negativeButtonPopup).setVisibility(View.GONE);
            }

            dialog.setContentView(layout);
            return dialog;
        }
    }
}
