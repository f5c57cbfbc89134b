/*
 * Drives the screen for an SV 104A device: three profile tabs (P1–P3), a block of measurement
 * fields, toggles for how results are labelled, and the option menu. The constructor builds the
 * form and starts the watchdog. Connected then creates an SV104Thread engine, and RefreshResults
 * hands it the result notifications from Bluetooth LE for the selected profile. Tab clicks change
 * selectedProfile before recolouring and clearing the fields, so GetXC and IsLAVResult always read
 * the newly selected profile. Close shuts down the engine and, outside the simulator, the
 * connection.
 */
package lantedor.assistant.UI;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lantedor.assistant.AssManager;
import lantedor.assistant.BL.SV104Thread;
import lantedor.assistant.BluetoothLE.ChlBLEConnection;
import lantedor.assistant.Common.Config;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.Common.Time;
import lantedor.assistant.R;

/**
 * Control for SV 104A device
 */
public class Window104A extends ActiveWindow {

    /**
     * One flag per profile choosing how result fields 3 and 4 are labelled: true gives LAV/TWA,
     * false gives Leq/LEX 8h. IsLAVResult reads and writes the flag of selectedProfile.
     */
    public boolean IsLAVResult_P1 = true;
    public boolean IsLAVResult_P2 = true;
    public boolean IsLAVResult_P3 = true;
    /**
     * Which dose value field 2 shows. Unlike the LAV flags it is one value shared by all three
     * profiles, cycled by clicks on layVResult2.
     */
    public DoseResult DoseRes = DoseResult.timeToFull;
    /**
     * Profile whose tab is highlighted. It picks the LAV flag, the XC threshold and which result
     * notifications RefreshResults accepts.
     */
    public ProfileNumber selectedProfile = ProfileNumber.P1;

    /**
     * Default constructor
     * @param devName -  Device name
     * @param manager - Application manager
     * @param layAll  - Layout to draw GUI elements
     */
    public Window104A(String devName, AssManager manager, View layAll) {
        // The base class is set up first so that rootView, aManager and the view helpers exist
        // before create builds the form.
        super(manager, layAll);
        // A failure while building the form goes to the manager's exception handler, so the
        // watchdog below still starts.
        try {
            create(devName);
        } catch (Exception ex) {
            aManager.Exception(this, ex);
        }
        // Resets the watchdog timestamp before starting it. RefreshResults refreshes it each time
        // results arrive from a 104A engine.
        watchDog = Time.GetTime();
        StartWatchDog();
    }

    /**
     * Create form
     * @param devName - Device name
     */
    private void create(String devName) {
        fillForm();

        // The start/stop and status controls are only filled for a real device, not in the
        // simulator.
        if (!Config.Simulator()) {
            fillStartStopControls();
            fillStatusControls();
        }
    }

    /**
     * Resize form
     */
    private void resize()
    {
        // Widens the three tabs to fit the screen and places them side by side, then sets the
        // height of the main results block. Any exception is shown as a "RESIZE:" message.
        try {
            RelativeLayout tab1 = (RelativeLayout)rootView.findViewById(R.id.tab1);
            RelativeLayout tab2 = (RelativeLayout)rootView.findViewById(R.id.tab2);
            RelativeLayout tab3 = (RelativeLayout)rootView.findViewById(R.id.tab3);
            //--------------------------------------------------------------------
            float scale = rootView.getContext().getResources().getDisplayMetrics().density;
            float dpWidth = rootView.getContext().getResources().getDisplayMetrics().widthPixels;
            int width = rootView.getContext().getResources().getDisplayMetrics().widthPixels;
            //--------------------------------------------------------------------
            double tmp = width / scale;
            tmp = tmp / 3.0 - 128.0;
            int add = (int) (scale * tmp);
            //--------------------------------------------------------------------
            ViewGroup.LayoutParams param;
            RelativeLayout tTbl=null;
            LinearLayout line=null;
            RelativeLayout all=null;
            //--------------------------------------------------------------------
            tTbl = tab1;
            param  = tTbl.getLayoutParams();
            param.width+=add;
            RelativeLayout lay = (RelativeLayout)tTbl.findViewById(R.id.AllP1);
            param = lay.getLayoutParams();
            param.width +=add;

            lay = (RelativeLayout)tTbl.findViewById(R.id.layH1);
            param = lay.getLayoutParams();
            param.width+=add;

            lay = (RelativeLayout)tTbl.findViewById(R.id.layS1);
            RelativeLayout.LayoutParams lpar = (RelativeLayout.LayoutParams) lay.getLayoutParams();
            lpar.leftMargin = lpar.leftMargin+add;
            lay.setLayoutParams(lpar);

            lay = (RelativeLayout)tTbl.findViewById(R.id.layST1);
            lpar = (RelativeLayout.LayoutParams) lay.getLayoutParams();
            lpar.leftMargin = lpar.leftMargin+add;
            lay.setLayoutParams(lpar);
            //---------------------------------
            tTbl = tab2;
            param  = tTbl.getLayoutParams();
            param.width+=add;
            lpar = (RelativeLayout.LayoutParams)tTbl.getLayoutParams();
            lpar.leftMargin = lpar.leftMargin+add;
            tTbl.setLayoutParams(lpar);

            lay = (RelativeLayout)tTbl.findViewById(R.id.AllP2);
            param = lay.getLayoutParams();
            param.width +=add;

            lay = (RelativeLayout)tTbl.findViewById(R.id.layH2);
            param = lay.getLayoutParams();
            param.width+=add;

            lay = (RelativeLayout)tTbl.findViewById(R.id.layC2);
            lpar = (RelativeLayout.LayoutParams) lay.getLayoutParams();
            lpar.leftMargin = lpar.leftMargin+add;
            lay.setLayoutParams(lpar);

            lay = (RelativeLayout)tTbl.findViewById(R.id.layCT2);
            lpar = (RelativeLayout.LayoutParams) lay.getLayoutParams();
            lpar.leftMargin = lpar.leftMargin+add;
            lay.setLayoutParams(lpar);
            //---------------------------------
            tTbl = tab3;
            param  = tTbl.getLayoutParams();
            param.width+=add;
            lpar = (RelativeLayout.LayoutParams)tTbl.getLayoutParams();
            lpar.leftMargin = lpar.leftMargin+add+add;
            tTbl.setLayoutParams(lpar);

            lay = (RelativeLayout)tTbl.findViewById(R.id.AllP3);
            param = lay.getLayoutParams();
            param.width +=add;
            // At density 1.5 the width gets 1 px less and the block below gets a 2 px smaller
            // margin. These are extra corrections applied only at that density.
            if(myDensity == 1.5f)
            {
                param.width-=1;
            }

            lay = (RelativeLayout)tTbl.findViewById(R.id.layH3);
            param = lay.getLayoutParams();
            param.width+=add;

            lay = (RelativeLayout)tTbl.findViewById(R.id.layD3);
            lpar = (RelativeLayout.LayoutParams) lay.getLayoutParams();
            lpar.leftMargin = lpar.leftMargin+add;
            if(myDensity == 1.5f)
            {
                lpar.leftMargin-=2;
            }
            lay.setLayoutParams(lpar);
            //---------------------------------
            //resize All
            all = (RelativeLayout) rootView.findViewById(R.id.layAll1);
            param = all.getLayoutParams();
            double h = myHeight;
            double w = myWidth;
            double d = myDensity;
            double myPwidth = param.width;
            double myPheight= param.height;
            //--------------------------------------------
            //Resize depending on banner
            if ( this.CanDisplayBaner()) {
                param.height = (int) (830 * myDensity);
                double refAll = param.height;
                all.setLayoutParams(param);
            }
                else
                {
                    param.height = (int) (myHeight * 0.725);
                    double refAll = param.height;
                    all.setLayoutParams(param);
                    //Resize AllScroll
                    RelativeLayout layscr = (RelativeLayout) rootView.findViewById(R.id.layAllScroll);
                    param = layscr.getLayoutParams();
                    double iParamh = param.height;
                    // Without the banner, the space freed relative to the block's first height
                    // decides how compact the layout is. If more than 116 dp is freed, the
                    // separator line3 is hidden and loses its top margin. If more than 116 dp is
                    // still freed after taking away another 52, layVResult2 and layAll2 get 10 and
                    // 5 px top margins.
                    if ((myPheight - refAll) > (116 * myDensity)) {
                        line = (LinearLayout) rootView.findViewById(R.id.line3);
                        param = line.getLayoutParams();
                        ((ViewGroup.MarginLayoutParams) line.getLayoutParams()).topMargin = 0;

                        line.setVisibility(View.INVISIBLE);
                        if ((myPheight - refAll - 52) > (116 * myDensity)) {
                            //resize vResult2
                            RelativeLayout v2 = (RelativeLayout) rootView.findViewById(R.id.layVResult2);
                            ((ViewGroup.MarginLayoutParams) v2.getLayoutParams()).topMargin = 10;
                            //--------------------------------------------
                            RelativeLayout layallr = (RelativeLayout) rootView.findViewById(R.id.layAll2);
                            ((ViewGroup.MarginLayoutParams) layallr.getLayoutParams()).topMargin = 5;
                        }
                    }
                }
        }catch(Exception err){ aManager.ShowMessage("RESIZE:"+err.getMessage());}
    }

    /**
     * Color tab 1 to blue
     */
    private void tab1Blue() {
        // Paints tab 1 in the unselected colour: a rec_tabcolor frame and tabColor fills. The
        // three tabBlue and three tabWhite methods differ only in the tab and colour they use.
        try {
            int sdk = android.os.Build.VERSION.SDK_INT;
            View v = getParentView(R.id.tab_dose);
            RelativeLayout tab1 = (RelativeLayout) v.findViewById(R.id.tab1);
            RelativeLayout tab2 = (RelativeLayout) v.findViewById(R.id.tab2);
            RelativeLayout tab3 = (RelativeLayout) v.findViewById(R.id.tab3);


            RelativeLayout layTmp = (RelativeLayout) tab1.findViewById(R.id.AllP1__);
            // View.setBackground exists only from Jelly Bean (API 16). Older systems use
            // setBackgroundDrawable.
            if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                layTmp.setBackgroundDrawable(aManager.GetStartActivity().getResources().getDrawable(R.drawable.rec_tabcolor));
            } else {
                layTmp.setBackground(aManager.GetStartActivity().getResources().getDrawable(R.drawable.rec_tabcolor));
            }
            RelativeLayout layST1 = (RelativeLayout) tab1.findViewById(R.id.layST1);
            layST1.setBackgroundResource(R.color.tabColor);

            RelativeLayout layH1 = (RelativeLayout) tab1.findViewById(R.id.layH1);
            layH1.setBackgroundResource(R.color.tabColor);

            // Tab 1 has a third inner block (layB1) to colour, tab 2 has layCT2, and tab 3 has no
            // third block.
            RelativeLayout layB1 = (RelativeLayout) tab1.findViewById(R.id.layB1);
            layB1.setBackgroundResource(R.color.tabColor);
        } catch (Exception err) {
            aManager.ShowMessage("Select Tab:" + err.getMessage());
        }
    }

    /**
     * Color tab 2 to blue
     */
    private void tab2Blue() {
        try {
            int sdk = android.os.Build.VERSION.SDK_INT;
            View v = getParentView(R.id.tab_dose);
            RelativeLayout tab1 = (RelativeLayout) v.findViewById(R.id.tab1);
            RelativeLayout tab2 = (RelativeLayout) v.findViewById(R.id.tab2);
            RelativeLayout tab3 = (RelativeLayout) v.findViewById(R.id.tab3);

            RelativeLayout layTmp = (RelativeLayout) tab2.findViewById(R.id.AllP2__);
            if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                layTmp.setBackgroundDrawable(aManager.GetStartActivity().getResources().getDrawable(R.drawable.rec_tabcolor));
            } else {
                layTmp.setBackground(aManager.GetStartActivity().getResources().getDrawable(R.drawable.rec_tabcolor));
            }
            RelativeLayout layST2 = (RelativeLayout) tab2.findViewById(R.id.layST2);
            layST2.setBackgroundResource(R.color.tabColor);

            RelativeLayout layH2 = (RelativeLayout) tab2.findViewById(R.id.layH2);
            layH2.setBackgroundResource(R.color.tabColor);

            RelativeLayout layCT2 = (RelativeLayout) tab2.findViewById(R.id.layCT2);
            layCT2.setBackgroundResource(R.color.tabColor);
        } catch (Exception err) {
            aManager.ShowMessage("Select Tab:" + err.getMessage());
        }
    }

    /**
     * Color tab 3 to blue
     */
    private void tab3Blue() {
        try {
            int sdk = android.os.Build.VERSION.SDK_INT;
            View v = getParentView(R.id.tab_dose);
            RelativeLayout tab1 = (RelativeLayout) v.findViewById(R.id.tab1);
            RelativeLayout tab2 = (RelativeLayout) v.findViewById(R.id.tab2);
            RelativeLayout tab3 = (RelativeLayout) v.findViewById(R.id.tab3);

            RelativeLayout layTmp = (RelativeLayout) tab3.findViewById(R.id.AllP3__);
            if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                layTmp.setBackgroundDrawable(aManager.GetStartActivity().getResources().getDrawable(R.drawable.rec_tabcolor));
            } else {
                layTmp.setBackground(aManager.GetStartActivity().getResources().getDrawable(R.drawable.rec_tabcolor));
            }

            RelativeLayout layST = (RelativeLayout) tab3.findViewById(R.id.layST3);
            layST.setBackgroundResource(R.color.tabColor);

            RelativeLayout layH3 = (RelativeLayout) tab3.findViewById(R.id.layH3);
            layH3.setBackgroundResource(R.color.tabColor);
        } catch (Exception err) {
            aManager.ShowMessage("Select Tab:" + err.getMessage());
        }
    }

    /**
     * Color tab 1 to white
     */
    private void tab1White() {
        // Paints tab 1 in the selected colour: a rec_white frame and white fills. selectTab pairs
        // it with the blue methods of the other two tabs.
        try {
            int sdk = android.os.Build.VERSION.SDK_INT;
            View v = getParentView(R.id.tab_dose);
            RelativeLayout tab1 = (RelativeLayout) v.findViewById(R.id.tab1);
            RelativeLayout tab2 = (RelativeLayout) v.findViewById(R.id.tab2);
            RelativeLayout tab3 = (RelativeLayout) v.findViewById(R.id.tab3);


            RelativeLayout layTmp = (RelativeLayout) tab1.findViewById(R.id.AllP1__);
            if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                layTmp.setBackgroundDrawable(aManager.GetStartActivity().getResources().getDrawable(R.drawable.rec_white));
            } else {
                layTmp.setBackground(aManager.GetStartActivity().getResources().getDrawable(R.drawable.rec_white));
            }
            RelativeLayout layST1 = (RelativeLayout) tab1.findViewById(R.id.layST1);
            layST1.setBackgroundResource(R.color.white);

            RelativeLayout layH1 = (RelativeLayout) tab1.findViewById(R.id.layH1);
            layH1.setBackgroundResource(R.color.white);

            RelativeLayout layB1 = (RelativeLayout) tab1.findViewById(R.id.layB1);
            layB1.setBackgroundResource(R.color.white);
        } catch (Exception err) {
            aManager.ShowMessage("Select Tab:" + err.getMessage());
        }
    }

    /**
     * Color tab 2 to white
     */
    private void tab2White() {
        try {
            int sdk = android.os.Build.VERSION.SDK_INT;
            View v = getParentView(R.id.tab_dose);
            RelativeLayout tab1 = (RelativeLayout) v.findViewById(R.id.tab1);
            RelativeLayout tab2 = (RelativeLayout) v.findViewById(R.id.tab2);
            RelativeLayout tab3 = (RelativeLayout) v.findViewById(R.id.tab3);

            RelativeLayout layTmp = (RelativeLayout) tab2.findViewById(R.id.AllP2__);
            if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                layTmp.setBackgroundDrawable(aManager.GetStartActivity().getResources().getDrawable(R.drawable.rec_white));
            } else {
                layTmp.setBackground(aManager.GetStartActivity().getResources().getDrawable(R.drawable.rec_white));
            }
            RelativeLayout layST2 = (RelativeLayout) tab2.findViewById(R.id.layST2);
            layST2.setBackgroundResource(R.color.white);

            RelativeLayout layH2 = (RelativeLayout) tab2.findViewById(R.id.layH2);
            layH2.setBackgroundResource(R.color.white);

            RelativeLayout layCT2 = (RelativeLayout) tab2.findViewById(R.id.layCT2);
            layCT2.setBackgroundResource(R.color.white);
        } catch (Exception err) {
            aManager.ShowMessage("Select Tab:" + err.getMessage());
        }
    }

    /**
     * Color tab 3 to white
     */
    private void tab3White() {
        try {
            int sdk = android.os.Build.VERSION.SDK_INT;
            View v = getParentView(R.id.tab_dose);
            RelativeLayout tab1 = (RelativeLayout) v.findViewById(R.id.tab1);
            RelativeLayout tab2 = (RelativeLayout) v.findViewById(R.id.tab2);
            RelativeLayout tab3 = (RelativeLayout) v.findViewById(R.id.tab3);

            RelativeLayout layTmp = (RelativeLayout) tab3.findViewById(R.id.AllP3__);
            if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // Unlike the other five tab methods, this one loads the drawable through
                // rootView's resources rather than the start activity's.
                layTmp.setBackgroundDrawable(rootView.getResources().getDrawable(R.drawable.rec_white));
            } else {
                layTmp.setBackground(rootView.getResources().getDrawable(R.drawable.rec_white));
            }

            RelativeLayout layST = (RelativeLayout) tab3.findViewById(R.id.layST3);
            layST.setBackgroundResource(R.color.white);

            RelativeLayout layH3 = (RelativeLayout) tab3.findViewById(R.id.layH3);
            layH3.setBackgroundResource(R.color.white);
        } catch (Exception err) {
            aManager.ShowMessage("Select Tab:" + err.getMessage());
        }
    }

    /**
     * Get XC peak threshold
     * @return return XC
     */
    public String GetXC() {
        // Picks XC1, XC2 or XC3 from the unit info to match selectedProfile. An empty string means
        // "no threshold", and clearFileds then keeps the peak label unchanged.
        return (selectedProfile.compareTo(ProfileNumber.P1) == 0) ? aManager.GetUnitInfo().XC1
                : ((selectedProfile.compareTo(ProfileNumber.P2) == 0) ? aManager.GetUnitInfo().XC2
                : (selectedProfile.compareTo(ProfileNumber.P3) == 0) ? aManager.GetUnitInfo().XC3
                : "");
    }

    /**
     * Clear measurement fileds
     */
    private void clearFileds() {
        // Empties every result value and then relabels for the current profile. Example: with XC
        // "135" the peak label becomes PeaksCounter + " >135 dB". The labels for fields 3 and 4
        // follow the profile's LAV flag.
        try {
            SetTextViewValue(R.id.textVResult1, "");
            SetTextViewValue(R.id.textVResult1Descript, "");
            SetTextViewValue(R.id.textVResult2, "");
            SetTextViewValue(R.id.textVResult3, "");
            SetTextViewValue(R.id.textVResult4, "");
            SetTextViewValue(R.id.textVResult5, "");
            SetTextViewValue(R.id.textVResult6, "");
            SetTextViewValue(R.id.textVResult7, "");
            SetTextViewValue(R.id.textVResult8, "");

            String out = GetXC();
            if (out.length() > 0) {
                SetTextViewValue(R.id.textVResult6Label, Labels.PeaksCounter + " >" + out + " dB");
            }
            if (IsLAVResult()) {
                SetTextViewValue(R.id.textVResult3Label, "LAV");
                SetTextViewValue(R.id.textVResult3, "");

                SetTextViewValue(R.id.textVResult4Label, "TWA");
                SetTextViewValue(R.id.textVResult4, "");
            } else {
                // The Leq label includes the unit's F1 value, so F1 "A" gives "LAeq".
                SetTextViewValue(R.id.textVResult3Label, "L" + aManager.GetUnitInfo().F1 + "eq");
                SetTextViewValue(R.id.textVResult3, "");

                SetTextViewValue(R.id.textVResult4Label, "LEX 8h");
                SetTextViewValue(R.id.textVResult4, "");
            }
        } catch (Exception ex) {
            aManager.ShowMessage(ex.getMessage());
        }
    }

    /**
     * Select tab
     * @param indx - Tab index
     */
    private void selectTab(int indx) {
        // The chosen tab turns white and the other two turn blue. An index outside 1–3 changes no
        // colours, but the fields are still cleared.
        if (indx == 1) {
            tab1White();
            tab2Blue();
            tab3Blue();
        } else if (indx == 2) {
            tab2White();
            tab1Blue();
            tab3Blue();
        } else if (indx == 3) {
            tab3White();
            tab1Blue();
            tab2Blue();
        }
        // Fields are cleared only once a 104A engine exists, so a tab switch before connecting
        // leaves the values untouched.
        if (engine != null)
            if (engine.Is104A()) {
                clearFileds();
            }
    }

    /**
     * Change measurement label
     *
     * @param val - true for LAV/TWA, false for Leq/LEX 8h
     */
    public void IsLAVResult(boolean val) {
        // Only the flag of the selected profile changes, so each profile keeps its own LAV/Leq
        // choice across tab switches.
        if (selectedProfile.compareTo(ProfileNumber.P1) == 0) {
            IsLAVResult_P1 = val;
        }

        if (selectedProfile.compareTo(ProfileNumber.P2) == 0) {
            IsLAVResult_P2 = val;
        }

        if (selectedProfile.compareTo(ProfileNumber.P3) == 0) {
            IsLAVResult_P3 = val;
        }
    }

    /**
     * Get measurement label
     * @return val
     */
    public boolean IsLAVResult() {
        // Returns the flag of selectedProfile. The final true is only a fallback and does not
        // match any of the three profiles.
        return (selectedProfile.compareTo(ProfileNumber.P1) == 0)
                ? IsLAVResult_P1
                : (selectedProfile.compareTo(ProfileNumber.P2) == 0)
                ? IsLAVResult_P2
                : (selectedProfile.compareTo(ProfileNumber.P3) == 0)
                ? IsLAVResult_P3
                : true;
    }

    /**
     * Fill form
     */
    private void fillForm() {
        //Set label name
        TextView textTitle = (TextView) getParentView(R.id.menu_contentBottom).findViewById(R.id.textViewTitle);
        // All setup is skipped if the title view is missing, including the click listeners.
        if (textTitle != null) {

            textTitle.setText("SV 104A");

            // Set image in the first TAB
            SetImageView(R.id.bodyIcon, R.drawable.stay);
            //Resize if needed
            if (aManager.resize104A()) {
                // Resizing happens before selectTab(1), which then colours the tabs in their final
                // layout.
                resize();
            }
            selectTab(1);

            //LAV change
            final RelativeLayout lay = (RelativeLayout) rootView.findViewById(R.id.layAll2);
            // A click on layAll2 flips the LAV/Leq choice of the current profile and relabels
            // fields 3 and 4 with their values emptied. The values come back with the next results
            // refresh.
            lay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IsLAVResult(!IsLAVResult());
                    if (IsLAVResult()) {
                        SetTextViewValue(R.id.textVResult3Label, "LAV");
                        SetTextViewValue(R.id.textVResult3, "");

                        SetTextViewValue(R.id.textVResult4Label, "TWA");
                        SetTextViewValue(R.id.textVResult4, "");
                    } else {
                        SetTextViewValue(R.id.textVResult3Label, "L" + aManager.GetUnitInfo().F1 + "eq");
                        SetTextViewValue(R.id.textVResult3, "");

                        SetTextViewValue(R.id.textVResult4Label, "LEX 8h");
                        SetTextViewValue(R.id.textVResult4, "");
                    }
                }
            });

            //DOSE Next
            final RelativeLayout lay2 = (RelativeLayout) rootView.findViewById(R.id.layVResult2);
            lay2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cycles the dose field timeToFull -> dose8h -> prDose -> timeToFull and swaps
                    // the label to match, emptying the value.
                    DoseRes = DoseRes.Next();
                    if (DoseRes.compareTo(DoseResult.timeToFull) == 0) {
                        SetTextViewValue(R.id.textVResult2Label, Labels.TimeToFullDOSE);
                        SetTextViewValue(R.id.textVResult2, "");
                    } else if (DoseRes.compareTo(DoseResult.dose8h) == 0) {
                        SetTextViewValue(R.id.textVResult2Label, Labels.Dose8H);
                        SetTextViewValue(R.id.textVResult2, "");
                    } else if (DoseRes.compareTo(DoseResult.prDose) == 0) {
                        SetTextViewValue(R.id.textVResult2Label, Labels.PrDose);
                        SetTextViewValue(R.id.textVResult2, "");
                    }
                }
            });

            //Set measurement lables
            SetTextViewValue(R.id.textVResult1Label, Labels.Dose);

            SetTextViewValue(R.id.textVResult2Label, Labels.TimeToFullDOSE);

            SetTextViewValue(R.id.textVResult6Label, Labels.PeaksCounter);
            SetTextViewValue(R.id.textVResult8Label, Labels.NoMotionTime);

            // The main dose value is shown in the larger text size from GetBigTextSize.
            TextView tView = (TextView) getCurrentView().findViewById(R.id.textVResult1);
            int textSize = GetBigTextSize();
            tView.setTextSize(textSize);

            //create all tab &Add event
            RelativeLayout tab1 = (RelativeLayout) getParentView(R.id.tab_dose).findViewById(R.id.tab1);
            RelativeLayout tab2 = (RelativeLayout) getParentView(R.id.tab_dose).findViewById(R.id.tab2);
            RelativeLayout tab3 = (RelativeLayout) getParentView(R.id.tab_dose).findViewById(R.id.tab3);
            // selectedProfile is set before selectTab, because clearFileds inside it reads the XC
            // threshold and LAV flag of the new profile.
            tab1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedProfile = ProfileNumber.P1;
                    selectTab(1);
                }
            });

            tab2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedProfile = ProfileNumber.P2;
                    selectTab(2);
                }
            });
            tab3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedProfile = ProfileNumber.P3;
                    selectTab(3);
                }
            });

            //View alarms change
            getParentView(R.id.menu_contentTop).setOnClickListener(new View.OnClickListener() {
                // A click on the top area asks the engine to show its alarms, but only once a 104A
                // engine exists.
                @Override
                public void onClick(View view) {
                    if (engine != null && engine.Is104A()) {
                        ((SV104Thread) engine).ShowAlarms();
                    }
                }
            });

        }
    }

    /**
     * Runs the base close first, then marks the window as closing, stops the engine if one exists,
     * and closes the Bluetooth connection unless running in the simulator.
     */
    @Override
    /*
     * Close control
     */
    public void Close() {
        super.Close();
        isClosing = true;
        if (engine != null)
            engine.Close();
        if (!Config.Simulator()) {
            aManager.GetConnection().Close();
        }
    }

    /**
     * Runs on a new background thread. A notification is used only if its characteristic matches
     * the selected profile's results (forResultsP1/P2/P3). Other profiles' notifications are
     * ignored, and then the status controls are refilled.
     */
    @Override
    /**
     * Refresh measurement informations after sync
     * @param chIndex - characteristicIndex
     */
    public void RefreshResults(final ChlBLEConnection.characteristicIndex  chIndex) {

        Thread thr = new Thread() {
            public void run() {
                super.run();
                try {
                    if(engine != null) {
                        if (engine.Is104A()) {
                            if (selectedProfile.compareTo(ProfileNumber.P1) == 0) {
                                if (chIndex == ChlBLEConnection.characteristicIndex.forResultsP1) {
                                    ((SV104Thread) engine).FillResultsInfo(ProfileNumber.P1);
                                    fillStatusControls();
                                }
                            } else if (selectedProfile.compareTo(ProfileNumber.P2) == 0) {
                                if (chIndex == ChlBLEConnection.characteristicIndex.forResultsP2) {
                                    ((SV104Thread) engine).FillResultsInfo(ProfileNumber.P2);
                                    fillStatusControls();
                                }
                            } else if (selectedProfile.compareTo(ProfileNumber.P3) == 0) {
                                if (chIndex == ChlBLEConnection.characteristicIndex.forResultsP3) {
                                    ((SV104Thread) engine).FillResultsInfo(ProfileNumber.P3);
                                    fillStatusControls();
                                }
                            }
                            // The watchdog is reset whenever the engine is a 104A, even when the
                            // notification belonged to a profile that is not shown.
                            watchDog = Time.GetTime();
                        }
                    }
                } catch (Exception e) {
                    aManager.Exception(this, e);
                }
            }
        };
        thr.start();
    }

    /**
     * Set toolbar for this window(control)
     */
    private void setToolBar() {
        // Installs the toolbar as the action bar on the UI thread, and makes a click on menuBottom
        // open the toolbar's overflow menu. A missing view is reported as a message.
        try {
            final Toolbar toolbar = (Toolbar) getParentView(R.id.menu_contentBottom).findViewById(R.id.toolbar);
            if (toolbar == null) {
                aManager.ShowMessage("toolbar is null");
            } else {
                aManager.GetStartActivity().runOnUiThread(new Runnable() {
                                                              @Override
                                                              public void run() {
                                                                  aManager.GetStartActivity().setSupportActionBar(toolbar);
                                                              }
                                                          }
                );
                RelativeLayout l = (RelativeLayout)     getParentView(R.id.menu_contentBottom).findViewById(R.id.menuBottom);
                if(l==null){
                    aManager.ShowMessage("toolbar: l is null");
                }
                else {
                    l.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The toolbar is looked up again at click time rather than using the
                            // one from setup.
                            final Toolbar toolbar = (Toolbar) getParentView(R.id.menu_contentBottom).findViewById(R.id.toolbar);
                            toolbar.showOverflowMenu();
                        }
                    });
                }
            }
        } catch (Exception ex) { aManager.ShowMessage(ex.getMessage());}
    }

    /**
     * Sets up the toolbar, then replaces any engine: an earlier engine is closed before a new
     * SV104Thread is made. The new engine is sent the connect command before its thread starts,
     * and the waiting screen is then closed.
     */
    @Override
    /**
     * Connected event
     */
    public void Connected(String devName)
    {
        try {
            setToolBar();
            if (engine != null)
                engine.Close();

            //Start device thread
            engine = new SV104Thread(devName, aManager, this);
            engine.OnConnectCommand(devName);
            engine.start();
            aManager.StopWaiting();
        } catch (Exception e) {
            aManager.Exception(this, e);
        }
    }

    /**
     * On option menu clicked
     * @param item - menu item
     * @return always true
     */
    @Override
    public boolean OnOptionsItemSelected(MenuItem item) {
        // The item ids match those added in OnPrepareOptionsMenu: 0 turns the device off, 1 exits
        // the application, 2 identifies the device. Unknown ids do nothing, but the item still
        // counts as handled.
        if (item.getItemId() == 0) { // Turn OFF Device
            TurnOFFDevice();

        } else if (item.getItemId() == 1) {//Exit
            aManager.Exit();
        } else if (item.getItemId() == 2) {//Ident
            engine.Ident();
        }
        return true;
    }

    /**
     * Prepare option menu
     * @param  menu - menu to prepare
     * @return always true
     */
    @Override
    public boolean OnPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on each call so that items are not added twice. The
        // order is Ident, Close device, Exit.
        menu.clear();
        menu.add(Menu.NONE, 2, Menu.NONE, Labels.Ident);
        menu.add(Menu.NONE, 0, Menu.NONE, Labels.CloseDevice);
        menu.add(Menu.NONE, 1, Menu.NONE, Labels.Exit);
        return true;
    }

    @Override
    /**
     * Back pressed event
     */
    public void OnBackPressed() {
        // Done on a background thread, so the sleeps do not block the UI thread. Returning to the
        // connection window goes through the manager using this window's connection name.
        Thread thr = new Thread() {
            public void run() {
                super.run();
                try {
                    // The short pauses space out showing the waiting screen and opening the
                    // connection window. Any exception during this is shown.
                    sleep(100);
                    aManager.StartWaiting();
                    sleep(100);
                    aManager.OpenConnectionWindow(GetConnectionName());
                } catch (Exception e) {
                    aManager.ShowMessage("Error:" + e.getMessage());
                }
            }
        };
        thr.start();

    }

    /**
     * Profiles enumeration
     */
    public enum ProfileNumber {

        /**
         * Each profile carries its number 1–3, returned by GetNumber.
         */
        P1(1),
        P2(2),
        P3(3);

        private int index;

        ProfileNumber(int number) {
            index = number;
        }

        public int GetNumber() {
            return index;

        }
    }

    /**
     * Dose result types
     */
    public enum DoseResult {
        timeToFull,
        dose8h,
        prDose;

        public DoseResult Next()
        {
            // Cycles to the next result type: timeToFull to dose8h, dose8h to prDose, and prDose
            // back to timeToFull.
            return (compareTo(timeToFull)==0) ? dose8h  : ((compareTo(dose8h)==0) ? prDose : ((compareTo(prDose)==0) ? timeToFull : timeToFull));
        }
    }
}
