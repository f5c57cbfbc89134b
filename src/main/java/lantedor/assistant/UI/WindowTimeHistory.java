/*
 * A time-history screen for one measurement axis. It puts a chart view into the graph layout and
 * shows warnings if the unit's logger is off or its step is too short. A button cycles the axis
 * from X to Y to Z and back, and each change goes to both the engine and the chart so they show
 * the same axis. Markers are redrawn whenever the toolbar is rebuilt. Adding a marker needs the
 * user's confirmation, and the marker spans ten seconds on each side of the chosen time.
 */
package lantedor.assistant.UI;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lantedor.assistant.AssManager;
import lantedor.assistant.BL.LinearChartView;
import lantedor.assistant.BL.SV100AThread;
import lantedor.assistant.Common.Config;
import lantedor.assistant.Common.DoubleArray;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.Common.Marker;
import lantedor.assistant.Common.SetupParams;
import lantedor.assistant.Common.Time;
import lantedor.assistant.Common.channel;
import lantedor.assistant.R;

public class WindowTimeHistory extends Window100A{

    private LinearChartView mView;
    private double pChart_ref;
    /**
     * The current axis starts at X. nextChannel changes it and passes the new value on.
     */
    private channel _channel = channel.X;
    private DoubleArray pChart_b;
    private boolean pChart_vib;


    public WindowTimeHistory(AssManager aManager, View rootView) {
        super(aManager, rootView);
        create();
        fillStartStopControls();
        fillStatusControls();

        if (!aManager.GetUnitInfo().LoggerIsOn){
            aManager.ShowMessage(Labels.LoggerIsNotCorrectlySet);
        }
        if (!aManager.GetUnitInfo().LoggerStepIsEnough){
            aManager.ShowMessage(Labels.LoggerStepTooShort);
        }
    }

    /**
     * Moves X to Y, Y to Z and Z to X. Any other value stays as it is but is still passed to the
     * engine and the chart. The engine is cast to SV100AThread, so it must be of that type here.
     */
    private void nextChannel(){
        if (_channel == channel.X){
            _channel = channel.Y;
        }else if (_channel == channel.Y){
            _channel = channel.Z;
        }else if (_channel == channel.Z){
            _channel = channel.X;
        }
        ((SV100AThread)engine).SetChannel(_channel);
        mView.SetChannel(_channel);
    }

    /**
     * Any axis other than X, Y or Z is labelled "...".
     */
    private String getChannelLabel(){
        return  _channel == channel.X ? Labels.AWChannelX :
                _channel == channel.Y ? Labels.AWChannelY :
                        _channel == channel.Z ? Labels.AWChannelZ :
                                "...";
    }

    /**
     * The base toolbar is built first, then the markers are applied again so a rebuild does not
     * drop them.
     */
    @Override
    public void SetToolBar() {
        super.SetToolBar();
        setMarkers();
    }

    private void create(){
        fillForm();
        setMarkers();

        mView = new LinearChartView(aManager, this);
        RelativeLayout graphLayout = (RelativeLayout)rootView.findViewById(R.id.layGraph);
        graphLayout.addView(mView);
        // The channel button gets its label and click handler only when not running in the
        // simulator.
        if (!Config.Simulator()) {
            Button channelButton = (Button) rootView.findViewById(R.id.button1);
            channelButton.setText(getChannelLabel());
            channelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    nextChannel();
                    SetTextViewValue(R.id.button1, getChannelLabel());
                }
            });
        }
    }

    private void fillForm(){
        TextView textTitle = (TextView)rootView.findViewById(R.id.textViewTitle);
        // Text sizing and the banner are applied only when the layout has a title view. Without
        // one, the whole form setup is skipped.
        if (textTitle != null){

            textTitle.setText(Labels.TimeHistory);
            int textSize = GetBigTextSize();

            TextView tView = (TextView) rootView.findViewById(R.id.textResult);
            tView.setTextSize(textSize);

            if(CanDisplayBaner()){
                ImageView banerView = (ImageView)rootView.findViewById(R.id.baner);
                banerView.setBackgroundResource(R.drawable.baner);
            }
        }
    }

    @Override
    protected void OnMarkerClick(int markerID) {
        engine.ActiveMarker(markerID);
    }

    public void ReLoadChart(){
        mView.ReLoad();
    }

    /**
     * dateTime must be in the "yyyy-MM-dd HH:mm:ss" form. Nothing changes unless the user answers
     * Yes.
     */
    public void AddMarker(final String dateTime){
        new AlertDialog.Builder(aManager.GetStartActivity())
                .setMessage(Labels.AreYouSureYouWantToAddMarker)
                .setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 1000*10 is ten seconds in milliseconds. For example, 12:00:00 gives a
                        // span from 11:59:50 to 12:00:10.
                        long t = Time.getMiliSecond(dateTime, "yyyy-MM-dd HH:mm:ss");
                        long t1 = t-1000*10;
                        long t2 = t +1000*10;
                        // The marker uses id 1 and takes its name from Marker1Name in the setup
                        // parameters. It is added to the manager's marker list before the engine
                        // is told about it.
                        Marker m = new Marker(1);
                        m.timeStart = t1;
                        m.timeStop = t2;
                        SetupParams setupParam = aManager.GetSetupParms();
                        m.name = setupParam.Marker1Name;
                        aManager.GetMarkersList().add(m);
                        // The engine receives the same span.
                        String d1 = Time.getDate(t1, "yyyy-MM-dd HH:mm:ss");
                        String d2 = Time.getDate(t2, "yyyy-MM-dd HH:mm:ss");
                        engine.AddMarker(d1, d2, setupParam.Marker1Name, 1);
                    }
                })
                .setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }

}
