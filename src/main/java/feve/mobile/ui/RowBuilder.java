/*
 * Builds the Android views for the train screens: a fare panel inflated from a layout, cards for
 * upcoming trains, a column header, journey rows with or without a transfer, and stop-list rows.
 * Every method is static and the class holds no fields, so each call creates new views from the
 * given Context and returns them for the caller to attach. The row builders reuse createTextView,
 * createSeparator and createVerticalSeparator for their cells, and UiUtils.dpToPx for sizes given
 * in dp. Buttons inside the rows start other activities and pass train ids, dates, coordinates and
 * times as Intent extras. Cancellation flags from the caller choose each row's background and
 * whether its footer shows a cancel message or the trip duration.
 */
package feve.mobile.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import feve.mobile.MostrarParadasFEVE;
import feve.mobile.PantallaMapa;
import feve.mobile.R;

import java.util.Date;

/**
 * Silences the lint warning for String.format calls made without an explicit Locale, as in the
 * minute and transfer-time formatting below.
 */
@SuppressLint("DefaultLocale")
public class RowBuilder {
    
    /**
     * Inflates the fare layout and fills its text views from dialogContent, returning the root
     * view for the caller to place. Every string field read here must be non-null, because
     * length() and equals() are called on each one without a check.
     */
    public static View createFareView(Context context, DialogContent dialogContent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent means no parent-specific layout params are built for the
        // root; whoever adds this view supplies them.
        View layout = inflater.inflate(R.layout.tarifas, null);
        TextView txtRuta = (TextView) layout.findViewById(R.id.origendestinoTarifa);
        // The route line joins both names with " > ", for example "Gijón > Oviedo".
        txtRuta.setText(dialogContent.origin + " > " + dialogContent.destination);
        TextView txtBilleteSencillo = (TextView) layout.findViewById(R.id.txtBilleteSencillo);
        // Each fare is printed as given, followed by a space and the euro sign; no number
        // formatting happens here.
        txtBilleteSencillo.setText(dialogContent.singleFare + " \u20ac");
        TextView txtIdaVuelta = (TextView) layout.findViewById(R.id.txtIdaVuelta);
        txtIdaVuelta.setText(dialogContent.returnFare + " \u20ac");
        // An empty bono or monthly fare skips its setText, so that TextView keeps the text defined
        // in the layout.
        if (dialogContent.bonoFare.length() > 0) {
            TextView txtBono = (TextView) layout.findViewById(R.id.txtBono);
            txtBono.setText(dialogContent.bonoFare + " \u20ac");
        }
        if (dialogContent.monthlyFare.length() > 0) {
            TextView txtMensual = (TextView) layout.findViewById(R.id.txtMensual);
            txtMensual.setText(dialogContent.monthlyFare + " \u20ac");
        }
        TextView txtInfoRuta = (TextView) layout.findViewById(R.id.zonas);
        String infoRuta = "";
        // For regional fares the four rows are hidden but keep their space. A scope other than
        // "C" or "R" changes neither and leaves the info line empty.
        if (dialogContent.scope.equals("C")) {
            layout.findViewById(R.id.tableRow4).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.tableRow8).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.tableRow15).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.tableRow9).setVisibility(View.VISIBLE);
            infoRuta = infoRuta + "\u00c1mbito: Cercan\u00edas";
            // Example: scope "C" with zones "1-2" gives "Ámbito: Cercanías  -  Zonas: 1-2". With
            // empty zones only the scope part is shown.
            if (dialogContent.zones.length() > 0) infoRuta = infoRuta + "  -  Zonas: " + dialogContent.zones;
        }
        if (dialogContent.scope.equals("R")) {
            layout.findViewById(R.id.tableRow4).setVisibility(View.INVISIBLE);
            layout.findViewById(R.id.tableRow8).setVisibility(View.INVISIBLE);
            layout.findViewById(R.id.tableRow15).setVisibility(View.INVISIBLE);
            layout.findViewById(R.id.tableRow9).setVisibility(View.INVISIBLE);
            infoRuta = infoRuta + "\u00c1mbito: Regional";
            // Example: scope "R" with distance "35" gives "Ámbito: Regional  -  Distancia: 35Km.".
            // The unit is appended with no space.
            if (dialogContent.distance.length() > 0) infoRuta = infoRuta + "  -  Distancia: " + dialogContent.distance + "Km.";
        }
        txtInfoRuta.setText(infoRuta);
        return layout;
    }
    
    /**
     * Creates an empty, centred row with the results background, for the caller to fill with
     * cells.
     */
    public static TableRow createResultRow(Context context) { 
        TableRow row = new TableRow(context);
        row.setBackgroundResource(R.drawable.fondo_fila_resultados);
        row.setGravity(Gravity.CENTER);
        return row;
    }

    /**
     * Builds one train card. The top line holds a position icon and the bold "origin >
     * destination" title. Below it, a nested one-row table holds the scheduled and estimated
     * times, the stops button and the minutes count. The train's cancelled flag decides whether a
     * cancel banner replaces the estimated time and whether the button and minutes are added.
     */
    public static TableRow createTrainRow(final Context context, final Train train, final String dateText) {
        // Converted once, outside the listener, so the click handler captures a final String
        // rather than the Train object.
        final String trainId = Integer.toString(train.id);
        TableRow infoRow = new TableRow(context);
        infoRow.setBackgroundResource(R.drawable.fondo_fila_resultados2);
        infoRow.setGravity(Gravity.CENTER_VERTICAL);
        // 10dp side margins and a 15dp bottom margin keep consecutive cards apart in the results
        // table.
        TableRow.LayoutParams rowLayoutparams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowLayoutparams.leftMargin = (int)UiUtils.dpToPx(10, context);
        rowLayoutparams.rightMargin = (int)UiUtils.dpToPx(10, context);
        rowLayoutparams.bottomMargin = (int)UiUtils.dpToPx(15, context);
        infoRow.setLayoutParams(rowLayoutparams);

        // Relativelayout internal
        RelativeLayout rowContentLayout = new RelativeLayout(context);
        rowContentLayout.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));

        //Linea
        ImageView imageCircle = new ImageView(context);
        TableRow.LayoutParams imageParams = new TableRow.LayoutParams((int)UiUtils.dpToPx(40, context), (int)UiUtils.dpToPx(20, context));
        // The icon is drawn at a 2:1 ratio: its height is half of the 40dp width.
        int width = (int)UiUtils.dpToPx(40, context);
        int height = width/2;
        Resources res = context.getResources();
        int idImage = 0;
        // kind 0, 1 and 2 each select one of three position drawables for the icon.
        switch (train.kind) {
            case 0:
                idImage = R.drawable.ico_pos_inicio;
                break;
            case 1:
                idImage = R.drawable.ico_pos_parada;
                break;
            case 2:
                idImage = R.drawable.ico_pos_fin;
                break;
            default:
                idImage = 0;
        }
        // The resource is decoded at its own size and then scaled to exactly width by height, with
        // filtering turned on (the true argument) for smoother scaling.
        Bitmap bm = BitmapFactory.decodeResource(res, idImage);
        Bitmap bmS = Bitmap.createScaledBitmap(bm, width, height, true);
        imageCircle.setImageBitmap(bmS);
        imageParams.setMargins(0, 4, 0, 4);
        // Id 1 is what labelLinea's RIGHT_OF rule and tableInfo's BELOW rule point at. These ids
        // only need to be unique among siblings in the same RelativeLayout.
        imageCircle.setId(1);
        imageCircle.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        imageCircle.setPadding(3,0,2,0);
        rowContentLayout.addView(imageCircle);
        // params is reassigned several times below. Each view must keep its own LayoutParams
        // object, so a new one is created per view before rules are added.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        //LabeLinea
        TextView labelLinea = createTextView(context, train.origin + " > " + train.destination + " ", Color.BLACK, 15, 2, 0, 4, 0, 0, 0);
        params.addRule(RelativeLayout.RIGHT_OF, imageCircle.getId());
        labelLinea.setId(3);
        labelLinea.setTypeface(null, Typeface.BOLD);
        labelLinea.setPadding(1, 1, 1, 1);
        // createTextView gave the label TableRow params. They are replaced here because its parent
        // is a RelativeLayout, and only RelativeLayout.LayoutParams carry the RIGHT_OF rule.
        labelLinea.setLayoutParams(params);
        rowContentLayout.addView(labelLinea);

        // Column 0, which holds rlay with the times, is the only stretchable column. The stops
        // button and minutes therefore keep their natural widths at the right end.
        TableLayout tableInfo = new TableLayout(context);
        tableInfo.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        tableInfo.setColumnStretchable(0, true);
        TableRow rowInfo = new TableRow(context);
        rowInfo.setPadding(4, 0, 0, 0);
        rowInfo.setGravity(Gravity.CENTER_VERTICAL);
        rowInfo.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));

        // rlay groups the time labels and the cancel banner so they can be positioned against each
        // other by id.
        RelativeLayout rlay = new RelativeLayout(context);
        TableRow.LayoutParams rl1 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        ImageButton btnMap = new ImageButton(context);
        btnMap.setVisibility(View.INVISIBLE);
        try {
            if (train.latitude.length() > 0 && train.longitude.length() > 0){ 
                btnMap.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
						Intent i = new Intent(context, PantallaMapa.class);
						i.putExtra("Latitud", train.latitude);
						i.putExtra("Longitud", train.longitude);
						i.putExtra("Tren", train.origin + ">" + train.destination);
						i.putExtra("Minutos", train.minutes);
						i.putExtra("Prevista", train.scheduledTime);
						i.putExtra("Estimada", train.estimatedTime);
						context.startActivity(i);
                    }
                });
                btnMap.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {}
        TableRow.LayoutParams rp = new TableRow.LayoutParams((int)UiUtils.dpToPx(27, context), (int)UiUtils.dpToPx(30, context));
        rp.topMargin=(int)UiUtils.dpToPx(5, context);
        rp.bottomMargin=(int)UiUtils.dpToPx(10, context);
        rp.rightMargin=(int)UiUtils.dpToPx(5, context);
        btnMap.setLayoutParams(rp);
        btnMap.setBackgroundResource(R.drawable.fondo_boton_mapas);

        // Opens the stop list for this train. The extras are the numeric id as text and the Date
        // taken at click time, not when the row was built.
        ImageButton btnListadoParadas = new ImageButton(context);
        btnListadoParadas.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent i = new Intent(context, MostrarParadasFEVE.class);	
                i.putExtra("IDTren", trainId);
                i.putExtra("Fecha", new Date());
                context.startActivity(i);

            }
        });
        // Same 27x30dp size as a fresh params object, with 5dp top, bottom and right margins.
        rp = new TableRow.LayoutParams((int)UiUtils.dpToPx(27, context), (int)UiUtils.dpToPx(30, context));
        rp.topMargin=(int)UiUtils.dpToPx(5, context);
        rp.bottomMargin=(int)UiUtils.dpToPx(5, context);
        rp.rightMargin=(int)UiUtils.dpToPx(5, context);
        btnListadoParadas.setLayoutParams(rp);
        btnListadoParadas.setBackgroundResource(R.drawable.fondo_boton_paradas);
        // rl1 was created earlier as TableRow params for rlay. Its 2dp side margins are set just
        // before it is applied.
        rl1.setMargins((int)UiUtils.dpToPx(2, context), 0, (int)UiUtils.dpToPx(2, context), 0);
        rlay.setLayoutParams(rl1);

        //Destino
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        TextView labelDestino =  createTextView(context, "Destino ", Color.parseColor("#555555"), 12, 2, 0, 4, 0, 0, 0);
        labelDestino.setLayoutParams(params);
        labelDestino.setId(2);
        labelDestino.setPadding(3, 1, 1, 1);

        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        // The BELOW rule is added after setLayoutParams. It still applies because the view keeps a
        // reference to this same params object, and rules are read at layout time.
        TextView labelHoraProgramada =  createTextView(context, "Hora programada ", Color.parseColor("#555555"), 11, 2, 0, 4, 0, 0, 0);
        labelHoraProgramada.setLayoutParams(params);
        params.addRule(RelativeLayout.BELOW, imageCircle.getId());
        labelHoraProgramada.setId(4);
        labelHoraProgramada.setPadding(5,1,1,1);
        rlay.addView(labelHoraProgramada);

        RelativeLayout.LayoutParams horaProgramadaParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        // Id 5 is given a RIGHT_OF rule further down, once labelHoraProgramada exists and has its
        // id.
        TextView labelHoraProgramadaValue =  createTextView(context, train.scheduledTime, Color.BLACK, 13, 2, 0, 4, 0, 0, 0);
        horaProgramadaParams.addRule(RelativeLayout.BELOW, imageCircle.getId());
        labelHoraProgramadaValue.setId(5);
        labelHoraProgramadaValue.setPadding(3,1,1,1);
        labelHoraProgramadaValue.setLayoutParams(horaProgramadaParams);

        rlay.addView(labelHoraProgramadaValue);

        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        // The estimated-time label sits under the scheduled label (id 4), which is a sibling in
        // rlay.
        TextView labelHoraEstimada =  createTextView(context, "Hora estimada ", Color.parseColor("#555555"), 11, 2, 0, 4, 0, 0, 0);
        labelHoraEstimada.setLayoutParams(params);
        params.addRule(RelativeLayout.BELOW, labelHoraProgramada.getId());
        labelHoraEstimada.setId(6);
        labelHoraEstimada.setPadding(5,1,1,1);
        rlay.addView(labelHoraEstimada);

        // For a cancelled train the estimated label is made INVISIBLE, so it keeps its space, and
        // an orange banner is placed under the scheduled label in its place.
        if (train.cancelled>0){
            labelHoraEstimada.setVisibility(View.INVISIBLE);
            params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            // Example: cancelReason "obras" gives " Tren suprimido(obras)". A reason that is blank
            // after trimming gives just " Tren suprimido".
            TextView labelCancelado =  createTextView(context, " Tren suprimido" + (train.cancelReason.trim().length()>0?"(" + train.cancelReason + ")":""), Color.parseColor("#FFFFFF"), 14, 5, 0, 5, 0, 0, 0);
            labelCancelado.setLayoutParams(params);
            labelCancelado.setBackgroundColor(Color.parseColor("#ED6B00"));
            params.addRule(RelativeLayout.BELOW, labelHoraProgramada.getId());
            params.setMargins(0, 0, 5, 0);
            labelCancelado.setId(20);
            labelCancelado.setPadding(7,1,2,1);
            labelCancelado.setBackgroundResource(R.drawable.fondo_borde_redondeado_inf_cancel);
            // Single line, marquee ellipsizing, horizontal scrolling and setSelected(true)
            // together make a long reason scroll sideways. Without the selected state the marquee
            // does not run.
            labelCancelado.setSingleLine();
            labelCancelado.setEllipsize(TruncateAt.MARQUEE);
            labelCancelado.setFocusableInTouchMode(true);
            labelCancelado.setHorizontallyScrolling(true);
            labelCancelado.setSelected(true);
            labelCancelado.setLayoutParams(params); 
            rlay.addView(labelCancelado);
            
        }
        // Green is the colour used for a train that is on time or early.
        String gps = "#4aa53e";
        // An estimated time containing "disponible " means there is no GPS value. The label text
        // is swapped for a notice, and no estimated-value view (id 7) is created at all.
        if (train.estimatedTime.contains("disponible ")){
            labelHoraEstimada.setText("Datos GPS no disponibles ");
        }else {
            // A delay of 0 or less keeps green, 1 or 2 gives amber, and 3 or more gives red.
            // Example: delay 2 shows the estimated time in "#d0a628".
            if (train.delay>0){
                gps = (train.delay<=2?"#d0a628":"#ac0000");
            }
            params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            // The colour chosen from the delay is applied to the estimated time text only.
            TextView labelHoraEstimadaValue =  createTextView(context, train.estimatedTime, Color.parseColor(gps), 13, 2, 0, 4, 0, 0, 0);
            params.addRule(RelativeLayout.BELOW, labelHoraProgramada.getId());
            // BELOW and RIGHT_OF the same scheduled label place the value on the second line,
            // starting where that label ends, next to "Hora estimada".
            params.addRule(RelativeLayout.RIGHT_OF, labelHoraProgramada.getId());
            labelHoraEstimadaValue.setId(7);
            labelHoraEstimadaValue.setPadding(3,1,1,1);
            labelHoraEstimadaValue.setLayoutParams(params);
            // Hidden when cancelled, so the banner added earlier is not overdrawn by the time
            // text.
            if (train.cancelled>0){
                labelHoraEstimadaValue.setVisibility(View.INVISIBLE);
            }
            rlay.addView(labelHoraEstimadaValue);
        }
        // Added late to params that labelHoraProgramadaValue already holds. This puts the
        // scheduled value to the right of its label at layout time.
        horaProgramadaParams.addRule(RelativeLayout.RIGHT_OF, labelHoraProgramada.getId());
        rowInfo.addView(rlay);
        // The stops button is only added when cancelled is exactly 0. A negative value gets
        // neither the button and minutes nor the span below.
        if (train.cancelled==0){
            rowInfo.addView(btnListadoParadas);
        }
        if (train.cancelled>0){
            // The cast works because rlay was given TableRow.LayoutParams (rl1). A span of 3 lets
            // the times and banner use the columns left empty without the button and minutes.
            rp = (TableRow.LayoutParams) rlay.getLayoutParams();
            rp.span = 3;
            rlay.setLayoutParams(rp);
        }
        TextView labelMinutos;
        if (train.cancelled==0){
            labelMinutos = new TextView(context);
            // Example: 5 minutes gives "05 min. ", while 125 gives "125 min. ", because %02d only
            // pads values below 10.
            labelMinutos.setText(String.format("%02d", train.minutes) + " min. "); 
            labelMinutos.setGravity(Gravity.RIGHT);
            labelMinutos.setTextColor(Color.BLACK);
            labelMinutos.setTextSize(17);
            rp = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            rp.setMargins(4, 0, 5, 0);
            labelMinutos.setLayoutParams(rp);
            labelMinutos.setTypeface(null, Typeface.BOLD);
            labelMinutos.setPadding(1,1,4,1);
            rowInfo.addView(labelMinutos);
            if (train.cancelled>0) labelMinutos.setVisibility(View.INVISIBLE);
        }
        // tableInfo's earlier TableRow params are replaced by RelativeLayout params, since it is
        // added to rowContentLayout and needs a BELOW rule against the icon (id 1).
        RelativeLayout.LayoutParams rlpInfo = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        tableInfo.setLayoutParams(rlpInfo);
        rlpInfo.addRule(RelativeLayout.BELOW, imageCircle.getId());
        // This padding, in dp, overrides the 4px left padding set when rowInfo was created.
        rowInfo.setPadding((int)UiUtils.dpToPx(2, context), (int)UiUtils.dpToPx(1, context), (int)UiUtils.dpToPx(2, context), (int)UiUtils.dpToPx(1, context));
        tableInfo.addView(rowInfo);
        rowContentLayout.addView(tableInfo);

        infoRow.addView(rowContentLayout);
        return infoRow;
    }
    
    /**
     * Creates a TextView with TableRow params. Margins are raw pixels with no dp conversion. span
     * and gravity are only set when greater than 0, so callers pass 0 or -1 to keep the defaults.
     * Example: text size 14, margins 5,5,2,5, span 0, gravity -1 gives those margins with default
     * span and gravity. Many callers later replace these params to suit their parent layout.
     */
    public static TextView createTextView(Context context, String text, int color, int textSize, int left, int top, int right, int bottom, int  span, int gravity) {
        TableRow.LayoutParams rowLayoutparams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        TextView textLabelView = new TextView(context);
        textLabelView.setText(text);
        textLabelView.setTextColor(color);
        // setTextSize with a plain number uses scaled pixels (sp), so text follows the user's
        // font-size setting.
        textLabelView.setTextSize(textSize);
        rowLayoutparams.setMargins(left, top, right, bottom);
        if (span>0) rowLayoutparams.span=span;
        if (gravity >0 ) rowLayoutparams.gravity = gravity;

        textLabelView.setLayoutParams(rowLayoutparams);
        return textLabelView;
    }

    /**
     * A fixed 2x10 pixel grey tick, in raw pixels, used as a short vertical divider between cells.
     */
    public static View createVerticalSeparator(Context context) {
	    View separador = new View(context);
	    separador.setBackgroundColor(Color.parseColor("#CCCCCC"));
	    TableRow.LayoutParams params = new TableRow.LayoutParams(2,10);
	    separador.setLayoutParams(params);
	    return separador;
	}

    /**
     * Returns a 2dp-tall grey horizontal line, used as a connector inside journey rows.
     */
    public static View createSeparator(Context context, int width) {
        View separador2 = new View(context);
        separador2.setBackgroundColor(Color.parseColor("#CCCCCC"));
        TableRow.LayoutParams params;
	    // A positive width is a fixed width in raw pixels. Zero or less gives MATCH_PARENT,
	    // which a stretchable column can widen.
	    if (width>0){
	    	// Example: createSeparator(context, 13) gives a line exactly 13 pixels wide.
	    	params = new TableRow.LayoutParams(width, (int)UiUtils.dpToPx(2, context));
	    }else{
	    	params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, (int)UiUtils.dpToPx(2, context));
	    }
        separador2.setLayoutParams(params);
        return separador2;
    }
    
    /**
     * Creates the column header row for the train list: a purple bold "Destino" on the left and
     * "Minutos" on the right.
     */
    public static TableRow createHeaderRow(Context context) {
        TableRow rowHeader = new TableRow(context);
        rowHeader.setGravity(Gravity.CENTER_VERTICAL);
        TableRow.LayoutParams rlpHeader = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        // Margins of 20dp left and 5dp on the other sides, converted from dp, unlike the raw-pixel
        // margins passed to createTextView.
        rlpHeader.setMargins((int)UiUtils.dpToPx(20, context), (int)UiUtils.dpToPx(5, context), (int)UiUtils.dpToPx(5, context),(int)UiUtils.dpToPx(5, context));
        rowHeader.setLayoutParams(rlpHeader);
        TextView labelDestino =  createTextView(context, "Destino", Color.parseColor("#81005e"), 14, 15, 5, 0, 5, 0, -1);
        labelDestino.setTypeface(null, Typeface.BOLD);

        rowHeader.addView(labelDestino);
        TextView labelMinutos =  createTextView(context, "Minutos", Color.parseColor("#81005e"), 14, 5, 5, 2, 5, 0, -1);
        labelMinutos.setGravity(Gravity.RIGHT);
        // New MATCH_PARENT params with margins 5,5,7,5 replace those from createTextView, so the
        // right-aligned title lines up with the minutes column of the train cards.
        TableRow.LayoutParams rp = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        rp.setMargins(5, 5, 7, 5);
        labelMinutos.setLayoutParams(rp);
        labelMinutos.setTypeface(null, Typeface.BOLD);
        rowHeader.addView(labelMinutos);
        return rowHeader;
    }

    /**
     * Builds a journey row with one transfer. It shows the departure time, a stops button for the
     * first train, a centred block with the times hIni - hFin and the transfer station, a stops
     * button for the second train, then the arrival time. The footer below shows either a cancel
     * message for the first flagged leg or the duration plus the transfer wait. All String
     * parameters are dereferenced except idTrain, idServicio, idTrainB, idServicioB and
     * transferStation, which are only passed on.
     */
    public static TableRow createTrainServiceRow(final Context context, String departure, String arrival, final String idTrain,
                                                 final String idServicio, final String idTrainB, final String idServicioB, String hIni, String hFin, final Date date ,
                                                 final String transferStation, String duracion, int suprimoOrigen, String razonSupresionOrigen, int suprimoTransb, String razonSupresionTransb) {
        TableRow rowHeader = new TableRow(context);
        rowHeader.setGravity(Gravity.CENTER_VERTICAL);
        TableRow.LayoutParams rlpHeader = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        // Either leg being flagged (any value above 0) gives the whole row the cancelled
        // background.
        rowHeader.setBackgroundResource((suprimoOrigen>0||suprimoTransb>0?R.drawable.fondo_fila_resultados_cancel:R.drawable.fondo_fila_resultados2));
        rlpHeader.leftMargin = (int)UiUtils.dpToPx(5, context);
        rlpHeader.rightMargin = (int)UiUtils.dpToPx(5, context);
        rlpHeader.bottomMargin = (int)UiUtils.dpToPx(15, context);
        rowHeader.setLayoutParams(rlpHeader);
        rowHeader.setPadding(1,1,1,5);

        RelativeLayout rlContent = new RelativeLayout(context);
        rlContent.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        rlContent.setPadding(1,1,2,5);

        TableLayout tlDetail = new TableLayout(context);
        // Id 1 lets the footer's BELOW and ALIGN_RIGHT rules point at this table inside rlContent.
        tlDetail.setId(1);
        tlDetail.setStretchAllColumns(false);
        // Column indices follow the addView order on rowInfoT: departure 0, vertical separator 1,
        // 13px separator 2, stops button 3, route table 4, vertical separator 5, arrival 6. Only
        // the route table stretches, so inserting a view before it shifts this index.
        tlDetail.setColumnStretchable(4, true);

        TableRow rowInfoT = new TableRow(context);
        rowInfoT.setGravity(Gravity.CENTER_VERTICAL);
        TableRow.LayoutParams rlp = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        rowInfoT.setLayoutParams(rlp);
        // Departure time in bold 16sp, with 6px left and 4px right margins.
        TextView tv = createTextView(context, departure, Color.BLACK, 16, 6, 0, 4, 0, 0, -1);
        tv.setTypeface(null, Typeface.BOLD);
        rowInfoT.addView(tv);

        rowInfoT.addView(createVerticalSeparator(context));
        rowInfoT.addView(createSeparator(context, 13));

        ImageButton btnListadoParadas = new ImageButton(context);
        // Opens the first train's stops with its train and service ids and the Date passed in by
        // the caller.
        btnListadoParadas.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(context, MostrarParadasFEVE.class);	
                i.putExtra("IDTren", idTrain);
                i.putExtra("IDServicio", idServicio);
                i.putExtra("Fecha", date);
                context.startActivity(i);
            }
        });
        // 27x30dp button with 5-pixel top and bottom margins, in raw pixels rather than dp.
        TableRow.LayoutParams rp3 = new TableRow.LayoutParams((int)UiUtils.dpToPx(27, context), (int)UiUtils.dpToPx(30, context));
        rp3.topMargin=5;
        rp3.bottomMargin=5;
        btnListadoParadas.setLayoutParams(rp3);
        btnListadoParadas.setBackgroundResource(R.drawable.fondo_boton_paradas);
        rowInfoT.addView(btnListadoParadas);
        // Cells in rowParadas are added as: 13px separator 0, vertical tick 1, times and station
        // block 2, tick 3, 15px separator 4, second button 5, 15px separator 6. Stretching columns
        // 0 and 6 widens the outer connector lines, keeping the block and button between them.
        TableLayout tlRoute = new TableLayout(context);
        tlRoute.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        tlRoute.setColumnStretchable(0, true);
        tlRoute.setColumnStretchable(6, true);
        TableRow rowParadas = new TableRow(context);
        rowParadas.setGravity(Gravity.CENTER_VERTICAL);
        rowParadas.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        rowParadas.addView(createSeparator(context, 13));
        rowParadas.addView(createVerticalSeparator(context));
        // A two-row inner table: the times on top and the transfer station underneath, both
        // centred.
        TableLayout tlParadas = new TableLayout(context);
        tlParadas.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
        TableRow rowDuration = new TableRow(context);
        TableRow.LayoutParams rlpD = new TableRow.LayoutParams();
        rlpD.gravity = Gravity.CENTER_HORIZONTAL;
        rowDuration.setLayoutParams(rlpD);
        TextView tvDuration = new TextView(context);
        // Example: hIni "10:50" and hFin "11:15" show as "10:50 - 11:15".
        tvDuration.setText(hIni + " - " + hFin);
        tvDuration.setTextColor(Color.parseColor("#505050"));
        tvDuration.setTextSize(14);
        TableRow.LayoutParams rlpDL = new TableRow.LayoutParams();
        rlpDL.width = LayoutParams.WRAP_CONTENT;
        rlpDL.gravity = Gravity.CENTER_HORIZONTAL;
        rlpDL.leftMargin = 2;
        rlpDL.rightMargin = 2;
        tvDuration.setLayoutParams(rlpDL);
        rowDuration.addView(tvDuration);
        tlParadas.addView(rowDuration);
        TableRow rowDest = new TableRow(context);
        TextView tvDest = new TextView(context);
        // The station name is shown as given, in purple, under the times.
        tvDest.setText(transferStation);
        tvDest.setTextColor(Color.parseColor("#81005e"));
        tvDest.setTextSize(14);
        TableRow.LayoutParams rlpDestL = new TableRow.LayoutParams();
        rlpDestL.gravity = Gravity.CENTER_HORIZONTAL;
        rlpDestL.width = LayoutParams.WRAP_CONTENT;
        tvDest.setLayoutParams(rlpDestL);
        rowDest.addView(tvDest);
        tlParadas.addView(rowDest);
        rowParadas.addView(tlParadas);
        rowParadas.addView(createVerticalSeparator(context));
        rowParadas.addView(createSeparator(context, 15));
        // Opens the second train's stops, using the B ids and the same date as the first button.
        ImageButton btnListadoParadas2 = new ImageButton(context);
        btnListadoParadas2.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent i = new Intent(context, MostrarParadasFEVE.class);	
                i.putExtra("IDTren", idTrainB);
                i.putExtra("IDServicio", idServicioB);
                i.putExtra("Fecha", date);
                context.startActivity(i);

            }
        });
        rp3 = new TableRow.LayoutParams((int)UiUtils.dpToPx(27, context), (int)UiUtils.dpToPx(30, context));
        rp3.topMargin=5;
        rp3.bottomMargin=5;
        btnListadoParadas2.setLayoutParams(rp3);
        btnListadoParadas2.setBackgroundResource(R.drawable.fondo_boton_paradas);

        rowParadas.addView(btnListadoParadas2);
        rowParadas.addView(createSeparator(context, 15));
        tlRoute.addView(rowParadas);
        // Adding tlRoute fifth makes it column 4 of rowInfoT, the stretchable column set above.
        rowInfoT.addView(tlRoute);
        rowInfoT.addView(createVerticalSeparator(context));
        TextView textHoras = new TextView(context);
        textHoras.setText(arrival);
        textHoras.setGravity(Gravity.RIGHT);
        textHoras.setTextColor(Color.BLACK);
        textHoras.setTextSize(16);
        // MATCH_PARENT width with right gravity keeps the arrival time flush with the right edge
        // of its cell.
        TableRow.LayoutParams rp = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        rp.setMargins(5, 0, 7, 0);
        textHoras.setLayoutParams(rp);
        textHoras.setTypeface(null, Typeface.BOLD);
        rowInfoT.addView(textHoras);
        tlDetail.addView(rowInfoT);
        rlContent.addView(tlDetail);

        // Only one footer is added: a cancel banner if either flag is above 0, otherwise the
        // duration bar.
        if (suprimoOrigen>0||suprimoTransb>0){
            RelativeLayout rlCancel = new RelativeLayout(context);
            rlContent.addView(rlCancel);
            RelativeLayout.LayoutParams rlpFooter = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            rlpFooter.addRule(RelativeLayout.BELOW, tlDetail.getId());
            // ALIGN_RIGHT against tlDetail, together with MATCH_PARENT width, makes the banner
            // span the same width as the detail table.
            rlpFooter.addRule(RelativeLayout.ALIGN_RIGHT, tlDetail.getId());
            rlpFooter.setMargins(2, 0, 4, 0);
            rlCancel.setLayoutParams(rlpFooter);
            rlCancel.setBackgroundResource(R.drawable.fondo_borde_redondeado_inf_cancel);
            TextView labelCancel = new TextView(context);
            labelCancel.setSingleLine();
            labelCancel.setEllipsize(TruncateAt.MARQUEE);
            labelCancel.setFocusableInTouchMode(true);
            labelCancel.setSelected(true);
            String texto = "";
            // The origin flag is checked first. Values 1 and 2 give its message even when the
            // transfer leg is also flagged. Only when suprimoOrigen is neither 1 nor 2 does
            // suprimoTransb pick the text. Flag values other than 1 or 2 leave the label empty
            // inside an orange banner.
            if (suprimoOrigen==1){
                texto="Tren origen cancelado " + (razonSupresionOrigen.length()>0?"(" + razonSupresionOrigen + ")":"");
                labelCancel.setText(texto);
            } else if (suprimoOrigen==2){
                texto="Tren origen con cancelaciones de paradas. Consulte el listado de paradas";
                labelCancel.setText(texto);
            }else{
                // Example: suprimoOrigen 0 and suprimoTransb 1 with reason "avería" gives "Tren
                // transbordo cancelado (avería)".
                if (suprimoTransb==1){
                    texto="Tren transbordo cancelado " + (razonSupresionTransb.length()>0?"(" + razonSupresionTransb + ")":"");
                    labelCancel.setText(texto);
                }else 
                if (suprimoTransb==2){
                    texto="Tren transbordo con cancelaciones de paradas. Consulte el listado de paradas";
                    labelCancel.setText(texto);
                }
            }
            labelCancel.setTextColor(Color.WHITE);
            labelCancel.setTextSize(13);
            RelativeLayout.LayoutParams rp4 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            rp4.setMargins(10, 1, 3, 1);
            labelCancel.setGravity(Gravity.CENTER_VERTICAL);
            // Id 2 is local to rlCancel and does not clash with tlDetail's id 1, which lives in
            // rlContent.
            labelCancel.setId(2);
            labelCancel.setLayoutParams(rp4);
            rlCancel.addView(labelCancel);

        }else{
            RelativeLayout rlDuration = new RelativeLayout(context);
            rlContent.addView(rlDuration);
            RelativeLayout.LayoutParams rlpFooter = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            rlpFooter.addRule(RelativeLayout.BELOW, tlDetail.getId());
            rlpFooter.setMargins(2, 0, 2, 0);
            rlDuration.setLayoutParams(rlpFooter);
            // The rounded-bottom background makes this bar look like the lower edge of the card.
            rlDuration.setBackgroundResource(R.drawable.fondo_borde_redondeado_inf);
            TextView tvLDuration = new TextView(context);
            tvLDuration.setText("Duraci\u00F3n");
            tvLDuration.setTextColor(Color.GRAY);
            tvLDuration.setGravity(Gravity.CENTER_VERTICAL);
            tvLDuration.setTextSize(13);
            RelativeLayout.LayoutParams rp4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            rp4.setMargins(10, 1, 3, 1);
            tvLDuration.setId(2);
            tvLDuration.setLayoutParams(rp4);
            rlDuration.addView(tvLDuration);


            // tiempo starts as the raw duracion. If parsing throws, for example on a string
            // shorter than five characters, the raw text is shown as is.
            String tiempo =duracion;
            // If hIni or hFin cannot be parsed, texto2 keeps this value and the footer ends in
            // "(Transbordo -)".
            String texto2 = "-)";

            try{
                // Expects "HH:MM". Example: "00:45" gives "45min". "01:05" takes the other branch,
                // and parseInt drops the leading zeros to give "1h 5min".
                if (duracion.contains("00:")){
                    tiempo = Integer.toString(Integer.parseInt(duracion.substring(3, 5))) + "min";
                }else{
                    tiempo = Integer.toString(Integer.parseInt(duracion.substring(0, 2))) + "h "
                            + Integer.toString(Integer.parseInt(duracion.substring(3, 5))) + "min";
                }
            }catch(Exception e){ }

            TextView tvDurationValue = new TextView(context);
            tvDurationValue.setText(tiempo); 
            tvDurationValue.setTextColor(Color.BLACK);
            tvDurationValue.setTextSize(13);
            tvDurationValue.setGravity(Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams rp5 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            rp5.setMargins(2, 1, 3, 1);
            tvDurationValue.setId(3);
            rp5.addRule(RelativeLayout.RIGHT_OF, tvLDuration.getId());
            tvDurationValue.setLayoutParams(rp5);
            rlDuration.addView(tvDurationValue);

            // Tiempo de espera del transbordo, de la llegada (hIni) a la salida (hFin) en formato HH:MM
            try{
                // Example: hIni "10:50" and hFin "11:15" give 650 and 675 minutes, a 25-minute
                // wait shown as " 25min)". A 70-minute wait gives "1h 10min)". A wait across
                // midnight, "23:50" to "00:10", gives 20 minutes.
                int hIncialT = Integer.parseInt(hIni.substring(0, 2)) * 60 + Integer.parseInt(hIni.substring(3,5));
                int hFinalT = Integer.parseInt(hFin.substring(0, 2)) * 60 + Integer.parseInt(hFin.substring(3,5));
                // Adding 1440 before the modulo keeps the result between 0 and 1439, because
                // Java's % keeps the sign of a negative left operand.
                int mTransb = (hFinalT - hIncialT + 1440) % 1440;
                // With no whole hours the text starts with a space instead of "Nh ". Example: 25
                // gives " 25min)".
                texto2 = (mTransb/60>0?String.format("%d", mTransb/60) + "h ":" ")+ String.format("%d", mTransb%60)+"min)";
            }catch(Exception e){ }

            if (texto2.length()>0){
                // The footer reads left to right through RIGHT_OF links on ids 2, 3 and 4, for
                // example "Duración 1h 5min (Transbordo 25min)".
                TextView tvLDurationTransb = new TextView(context);
                tvLDurationTransb.setText("(Transbordo ");
                tvLDurationTransb.setTextColor(Color.GRAY);
                tvLDurationTransb.setGravity(Gravity.CENTER_VERTICAL);
                tvLDurationTransb.setTextSize(13);
                RelativeLayout.LayoutParams rp6 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                rp6.addRule(RelativeLayout.RIGHT_OF, tvDurationValue.getId());
                rp6.setMargins(4, 1, 3, 1);
                tvLDurationTransb.setId(4);
                tvLDurationTransb.setLayoutParams(rp6);
                rlDuration.addView(tvLDurationTransb);

                TextView tvTransbLenght = new TextView(context);
                tvTransbLenght.setText(texto2);
                tvTransbLenght.setTextColor(Color.BLACK);
                tvTransbLenght.setTextSize(13);
                tvTransbLenght.setGravity(Gravity.CENTER_VERTICAL);
                RelativeLayout.LayoutParams rp7 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                rp7.setMargins(2, 1, 3, 1);
                // Chained to id 4, so the wait value follows "(Transbordo " on the same line.
                rp7.addRule(RelativeLayout.RIGHT_OF, tvLDurationTransb.getId());
                tvTransbLenght.setLayoutParams(rp7);
                rlDuration.addView(tvTransbLenght);
            }
        }
        rowHeader.addView(rlContent);
        return rowHeader;
    }

    /**
     * One row of the stops list. stopType must be a decimal integer string, since it is parsed
     * without a catch. name, arrival, the state mark and departure fill the cells in that
     * order.
     */
    public static TableRow createStopRow(Context context, String name, String arrival, String estado, String departure, String stopType,
                                         boolean suprimido, String razonSupresion) {

        // The outer row gets no params of its own here, so its TableLayout parent applies the
        // defaults.
        TableRow rowHeader = new TableRow(context);

        RelativeLayout rlContent = new RelativeLayout(context);

        rlContent.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        rlContent.setPadding(1,1,2,1);

        // Column 0, the stop name, is the only stretchable column. The three time and state cells
        // keep fixed widths on the right.
        TableLayout tlDetail = new TableLayout(context);
        tlDetail.setId(1);
        tlDetail.setStretchAllColumns(false);
        tlDetail.setColumnStretchable(0, true);

        TableRow rowInfoT = new TableRow(context);

        // A suppressed stop gets a separate row background as well as struck-through times and a
        // footer.
        rowInfoT.setBackgroundResource((suprimido?R.drawable.fondo_fila_resultados_paradas_cancel:R.drawable.fondo_fila_resultados_paradas));
        rowInfoT.setGravity(Gravity.CENTER_VERTICAL);
        TableRow.LayoutParams rlp = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        rowInfoT.setLayoutParams(rlp);
        // leftMargin is set after setLayoutParams but still applies, because rowInfoT holds this
        // same object. tv1 is given the same object below.
        rlp.leftMargin = 5;

        // Paradas con código entre 10 y 19 se marcan con "(B)"
        if (Integer.parseInt(stopType)>=10 && Integer.parseInt(stopType) <20){
            // Example: stopType "12" turns "Llanes" into "(B) Llanes"; "20" and "9" leave the name
            // unchanged.
            name= "(B) " + name;
        }
        TextView tv1 = createTextView(context, name +" ", Color.BLACK, 14, 5, 0, 0, 0, 0, -1);
        tv1.setLayoutParams(rlp);
        rowInfoT.addView(tv1);

        // One params object, 50dp wide and full height with right gravity and a 5px top margin, is
        // shared by the arrival, state and departure cells.
        TableRow.LayoutParams rp = new TableRow.LayoutParams((int)UiUtils.dpToPx(50, context), LayoutParams.MATCH_PARENT);
        rp.gravity = Gravity.RIGHT;
        rp.topMargin = 5;
        TextView tv = createTextView(context, arrival, Color.BLACK, 14, 0, 0, 0, 0, 0, Gravity.CENTER);
        rowInfoT.addView(tv);
        tv.setGravity(Gravity.CENTER);
        tv.setLayoutParams(rp);
        // setWidth fixes the TextView itself at 60dp, giving the three right-hand cells equal
        // widths.
        tv.setWidth((int)UiUtils.dpToPx(60, context));
        if (suprimido){
            // ORing the flag adds strike-through while keeping the paint flags already on the
            // TextView.
            tv.setPaintFlags(tv.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
        }
        // estado "-1" shows one small glyph at 17sp, "0" shows another glyph at 11sp, and any
        // other value is shown as text at 14sp.
        if (estado.compareTo("-1")==0){
            tv = createTextView(context, "\u25E6", Color.BLACK, 17, 0, 0, 0, 0, 0, Gravity.RIGHT);
        }else
        if (estado.compareTo("0")==0){
            tv = createTextView(context, "\u25CF", Color.BLACK, 11, 0, 0, 0, 0, 0, Gravity.RIGHT);
        }else{
            if (!stopType.equals("")){
                tv = createTextView(context, estado, Color.BLACK, 14, 0, 0, 0, 0, 0, Gravity.RIGHT);
            }
        }
        // These settings apply to whichever view the estado branch left in tv.
        tv.setGravity(Gravity.CENTER);
        tv.setLayoutParams(rp);
        tv.setWidth((int)UiUtils.dpToPx(60, context));
        rowInfoT.addView(tv);
        // The departure cell has a 5px bottom margin from createTextView, but the shared rp params
        // replace it on the next lines.
        tv = createTextView(context, departure, Color.BLACK, 14, 0, 0, 0, 5, 0, Gravity.RIGHT);
        tv.setGravity(Gravity.CENTER);
        tv.setLayoutParams(rp);
        tv.setWidth((int)UiUtils.dpToPx(60, context));
        if (suprimido){
            tv.setPaintFlags(tv.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
        }
        rowInfoT.addView(tv);

        tlDetail.addView(rowInfoT);
        rlContent.addView(tlDetail);

        // The footer sits under the detail table and is aligned to its right edge, on a plain
        // orange background.
        if (suprimido){
            RelativeLayout rlCancel = new RelativeLayout(context);
            rlContent.addView(rlCancel);
            RelativeLayout.LayoutParams rlpFooter = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            rlpFooter.addRule(RelativeLayout.BELOW, tlDetail.getId());
            rlpFooter.addRule(RelativeLayout.ALIGN_RIGHT, tlDetail.getId());
            rlpFooter.setMargins(0, 0, 0, 0);
            rlCancel.setLayoutParams(rlpFooter);
            rlCancel.setBackgroundColor(Color.parseColor("#d48718"));
            TextView labelCancel = new TextView(context);
            // The reason is trimmed before the emptiness check, so a reason of only spaces gives
            // "Parada suprimida " with no parentheses.
            labelCancel.setText("Parada suprimida " + (razonSupresion.trim().length()>0?"(" + razonSupresion + ")":""));
            labelCancel.setTypeface(null, Typeface.BOLD);
            labelCancel.setTextColor(Color.WHITE);
            labelCancel.setTextSize(13);
            RelativeLayout.LayoutParams rp4 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            rp4.setMargins(10, 1, 3, 1);
            labelCancel.setGravity(Gravity.CENTER_VERTICAL);
            labelCancel.setId(2);
            labelCancel.setLayoutParams(rp4);
            rlCancel.addView(labelCancel);
            // Single line, marquee, horizontal scrolling and the selected state together let a
            // long reason scroll inside the banner.
            labelCancel.setSingleLine();
            labelCancel.setEllipsize(TruncateAt.MARQUEE);
            labelCancel.setFocusableInTouchMode(true);
            labelCancel.setHorizontallyScrolling(true);
            labelCancel.setSelected(true);
        }
        rowHeader.addView(rlContent);
        return rowHeader;
    }
    
    /**
     * Builds a direct-journey row: departure time, one stops button, a stretching connector and
     * the arrival time. The footer shows a cancel message when suprimo is above 0, and otherwise
     * the formatted duration.
     */
    public static TableRow createSimpleTrainRow(final Context context, String departure, String arrival, final String idTrain,
            final String idServicio, final Date date, String duracion, int suprimo, String razonSupresion, boolean transfers) {
        TableRow rowHeader = new TableRow(context);
        // Any suprimo above 0 picks the cancelled background, including values that produce no
        // banner text below.
        rowHeader.setBackgroundResource((suprimo>0?R.drawable.fondo_fila_resultados_cancel:R.drawable.fondo_fila_resultados2));
        rowHeader.setGravity(Gravity.CENTER_VERTICAL);
        TableRow.LayoutParams rlpHeader = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        rlpHeader.leftMargin = (int)UiUtils.dpToPx(5, context);
        rlpHeader.rightMargin = (int)UiUtils.dpToPx(5, context);
        rlpHeader.bottomMargin = (int)UiUtils.dpToPx(15, context);
        rowHeader.setLayoutParams(rlpHeader);
        
        RelativeLayout rlContent = new RelativeLayout(context);
        rlContent.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));

        TableLayout tlDetail = new TableLayout(context);
        rlContent.setPadding(1,1,1,5);
        // Id 1 is the anchor for the footer's BELOW and ALIGN_RIGHT rules.
        tlDetail.setId(1);
        tlDetail.setStretchAllColumns(false);
        // Column 4 is the MATCH_PARENT separator after the stops button (departure 0, vertical
        // separator 1, 13px separator 2, button 3, separator 4, vertical separator 5, arrival 6).
        // Stretching it pushes the time to the right edge.
        tlDetail.setColumnStretchable(4, true);

        TableRow rowInfoT = new TableRow(context);
        rowInfoT.setGravity(Gravity.CENTER_VERTICAL);
        TableRow.LayoutParams rlp = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        rowInfoT.setLayoutParams(rlp);
        // Departure time in bold 16sp, with 4px margins on both sides.
        TextView tv = createTextView(context, departure, Color.BLACK, 16, 4, 0, 4, 0, 0, -1);
        tv.setTypeface(null, Typeface.BOLD);
        rowInfoT.addView(tv);

        rowInfoT.addView(createVerticalSeparator(context));
        rowInfoT.addView(createSeparator(context, 13));

        ImageButton btnListadoParadas = new ImageButton(context);
        // Opens the stop list for this service, passing the caller's date rather than the current
        // one.
        btnListadoParadas.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(context, MostrarParadasFEVE.class);
                i.putExtra("IDTren", idTrain);
                i.putExtra("IDServicio", idServicio);
                i.putExtra("Fecha", date);
                context.startActivity(i);
            }
        });
        // Same 27x30dp stops button as in the transfer row, with 5-pixel top and bottom margins.
        TableRow.LayoutParams rp3 = new TableRow.LayoutParams((int)UiUtils.dpToPx(27, context), (int)UiUtils.dpToPx(30, context));
        rp3.topMargin=5;
        rp3.bottomMargin=5;
        btnListadoParadas.setLayoutParams(rp3);
        btnListadoParadas.setBackgroundResource(R.drawable.fondo_boton_paradas);
        rowInfoT.addView(btnListadoParadas);
        rowInfoT.addView(createSeparator(context, 0));
        rowInfoT.addView(createVerticalSeparator(context));
        TextView textHoras = new TextView(context);
        textHoras.setText(arrival);
        textHoras.setGravity(Gravity.RIGHT);
        textHoras.setTextColor(Color.BLACK);
        textHoras.setTextSize(16);
        // WRAP_CONTENT width, unlike the transfer row, so the stretching separator alone sets how
        // far right the arrival time sits.
        TableRow.LayoutParams rp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        rp.setMargins(4, 0, 6, 0);
        textHoras.setLayoutParams(rp);
        textHoras.setTypeface(null, Typeface.BOLD);
        rowInfoT.addView(textHoras);
        tlDetail.addView(rowInfoT);
        rlContent.addView(tlDetail);

        // suprimo 1 shows a suppressed-train message and 2 a partial-stop message. Any other
        // positive value shows the orange banner with no text.
        if (suprimo>0){
            RelativeLayout rlCancel = new RelativeLayout(context);
            rlContent.addView(rlCancel);
            RelativeLayout.LayoutParams rlpFooter = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            rlpFooter.addRule(RelativeLayout.BELOW, tlDetail.getId());
            rlpFooter.addRule(RelativeLayout.ALIGN_RIGHT, tlDetail.getId());
	        rlpFooter.setMargins(2, 0, 4, 0);
            rlCancel.setLayoutParams(rlpFooter);
            // Despite its name, tvLDuration here holds the cancel message, not a duration.
            rlCancel.setBackgroundResource(R.drawable.fondo_borde_redondeado_inf_cancel);
            TextView tvLDuration = new TextView(context);
            tvLDuration.setTypeface(null, Typeface.BOLD);
            tvLDuration.setTextColor(Color.WHITE);
	        tvLDuration.setTextSize(13);
            RelativeLayout.LayoutParams rpf = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            rpf.setMargins(10, 1, 3, 1);
	        tvLDuration.setGravity(Gravity.CENTER_VERTICAL);
	        tvLDuration.setId(2);
	        tvLDuration.setLayoutParams(rpf);
	        rlCancel.addView(tvLDuration);
            String texto = "";
	        // Example: suprimo 1 with reason " " trims to empty and gives "Tren suprimido " with
	        // no parentheses.
	        if (suprimo==1){
	        	texto="Tren suprimido " + (razonSupresion.trim().length()>0?"(" + razonSupresion + ")":"");
		        tvLDuration.setText(texto);
	        }else if (suprimo==2){
		        texto = "Tren con supresiones de paradas. Consulte el listado de paradas";
		        tvLDuration.setText(texto);
            }
            // Single line, marquee, horizontal scrolling and setSelected(true) together make a
            // long message scroll.
            tvLDuration.setSingleLine();
            tvLDuration.setEllipsize(TruncateAt.MARQUEE);
            tvLDuration.setFocusableInTouchMode(true);
            tvLDuration.setHorizontallyScrolling(true);
            tvLDuration.setSelected(true);
        }else{ 
            RelativeLayout rlDuration = new RelativeLayout(context);
            rlContent.addView(rlDuration);

	        RelativeLayout.LayoutParams rlpFooter = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
	        // Only BELOW is set here. The bar still spans the row through MATCH_PARENT width and
	        // 2px and 4px side margins.
	        rlpFooter.addRule(RelativeLayout.BELOW, tlDetail.getId());
	        rlpFooter.setMargins(2, 0, 4, 0);
	        rlDuration.setLayoutParams(rlpFooter);

            rlDuration.setBackgroundResource(R.drawable.fondo_borde_redondeado_inf);

	        TextView tvLDuration = new TextView(context);
	        tvLDuration.setText("Duraci\u00F3n");
	        tvLDuration.setTextColor(Color.GRAY);
	        tvLDuration.setTextSize(13);
	        RelativeLayout.LayoutParams rp4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	        rp4.setMargins(10, 1, 3, 1);
	        tvLDuration.setGravity(Gravity.CENTER_VERTICAL);
	        tvLDuration.setId(2);
	        tvLDuration.setLayoutParams(rp4);
	        rlDuration.addView(tvLDuration);

            try{
	            // Example: "00:40" gives "40min" and "02:15" gives "2h15min". Unlike the transfer
	            // row, there is no space between hours and minutes. A parse error keeps duracion
	            // unchanged.
	            if (duracion.contains("00:")){
	            	duracion = Integer.toString(Integer.parseInt(duracion.substring(3, 5))) + "min";
	            }else{
	            	String horas = Integer.toString(Integer.parseInt(duracion.substring(0, 2))) + "h";
	            	duracion = horas + Integer.toString(Integer.parseInt(duracion.substring(3, 5))) + "min";
	            }
            }catch(Exception e){ }

	        TextView tvDuration = new TextView(context);
	        tvDuration.setText(duracion);
	        tvDuration.setTextColor(Color.BLACK);
	        tvDuration.setTextSize(13);
	        tvDuration.setGravity(Gravity.CENTER_VERTICAL);
	        RelativeLayout.LayoutParams rp5 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	        rp5.setMargins(2, 1, 3, 1);
	        tvDuration.setId(3);
	        // The value follows the "Duración" label (id 2) on the same line.
	        rp5.addRule(RelativeLayout.RIGHT_OF, tvLDuration.getId());
	        tvDuration.setLayoutParams(rp5);
	        rlDuration.addView(tvDuration);
        }

        // The finished card is wrapped in rowHeader, so the caller adds one TableRow per journey.
        rowHeader.addView(rlContent);
        return rowHeader;
    }
}
