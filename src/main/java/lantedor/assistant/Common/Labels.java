/*
 * Central table of user-facing text: filter, detector and result-type names, dialog prompts,
 * warnings, view titles and status messages, all held as static strings. FilterType.getFilterName
 * takes its return values from the filter-name entries. Only the first three entries are final.
 * The rest are ordinary static fields, so any code can reassign one, and every later reader then
 * sees the new text.
 */
package lantedor.assistant.Common;

public class Labels
{
	/**
	 * Final, so it is a compile-time constant that cannot be reassigned and may be inlined into
	 * the code that uses it.
	 */
	public static final String Title = "SV 104A";
	/**
	 * The two wave-recording messages are final like Title: one reports that wave recording is
	 * unavailable, the other that it covers the whole measurement.
	 */
	public static final String WaveRecIsNotAvailable = "Wave recording is not available";
	public static final String WaveRecIsOnAllMeasurement = "Wave recording is on all measurement";


	/**
	 * Sound-filter names that getFilterName returns when vib is false. Z is also what it returns
	 * for code 0 in either mode.
	 */
	public static String FilterTypeZ = "Z";
	public static String FilterTypeLin = "Lin";
	/**
	 * Chosen over FilterTypeLin only when getFilterName is called with shortName true for a unit
	 * type that shows Lin; with shortName false the same unit gets Lin.
	 */
	public static String FilterTypeLinShort = "L";
	public static String FilterTypeA = "A";
	public static String FilterTypeC = "C";
	public static String FilterTypeG = "G";
	public static String FilterTypeB = "B";
	/**
	 * Names for the three negative user codes, -1 to -3.
	 */
	public static String FilterTypeR1 = "R1";
	public static String FilterTypeR2 = "R2";
	public static String FilterTypeR3 = "R3";

	/**
	 * Vibration-filter names, returned only for a FilterType built with vib true; each one matches
	 * the FilterType constant with the same suffix, for example FilterTypeHP3 for ftHP3.
	 */
	public static String FilterTypeHP1 = "HP1";
	public static String FilterTypeHP3 = "HP3";
	public static String FilterTypeHP10 = "HP10";
	public static String FilterTypeVel1 = "Vel1";
	public static String FilterTypeVel3 = "Vel3";
	public static String FilterTypeVel10 = "Vel10";
	public static String FilterTypeVelMF = "VelMF";
	public static String FilterTypeDil1 = "Dil1";
	public static String FilterTypeDil3 = "Dil3";
	public static String FilterTypeDil10 = "Dil10";
	public static String FilterTypeWBxy = "WBxy";
	public static String FilterTypeWBz = "WBz";
	public static String FilterTypeHA = "HA";
	public static String FilterTypeWBc = "WBc";
	public static String FilterTypeKB = "KB";
	public static String FilterTypeWk = "Wk";
	public static String FilterTypeWd = "Wd";
	public static String FilterTypeWc = "Wc";
	public static String FilterTypeWj = "Wj";
	public static String FilterTypeWm = "Wm";
	public static String FilterTypeWh = "Wh";
	public static String FilterTypeWg = "Wg";
	public static String FilterTypeWb = "Wb";
	public static String FilterTypeWf = "Wf";
	/**
	 * Band-limited names for FilterType codes 116 to 124; getFilterName returns them only in
	 * vibration mode.
	 */
	public static String FilterTypeBandLimitWk = "BandLimitWk";
	public static String FilterTypeBandLimitWd = "BandLimitWd";
	public static String FilterTypeBandLimitWc = "BandLimitWc";
	public static String FilterTypeBandLimitWj = "BandLimitWj";
	public static String FilterTypeBandLimitWm = "BandLimitWm";
	public static String FilterTypeBandLimitWh = "BandLimitWh";
	public static String FilterTypeBandLimitWg = "BandLimitWg";
	public static String FilterTypeBandLimitWb = "BandLimitWb";
	public static String FilterTypeBandLimitWf = "BandLimitWf";

	/**
	 * Names for spectrum codes 16384 to 16387. This HP is a separate entry from the HP1, HP3 and
	 * HP10 vibration labels.
	 */
	public static String FilterTypeSpectrumHP = "HP";
	public static String FilterTypeSpectrumS1 = "S1";
	public static String FilterTypeSpectrumS2 = "S2";
	public static String FilterTypeSpectrumS3 = "S3";

	/**
	 * The fallback for getFilterName. It has the same text as DetectorTypeUnknown but is a
	 * separate field, so reassigning one leaves the other unchanged.
	 */
	public static String FilterTypeUnknown = "Unknown";
	/**
	 * Detector names come in long and short pairs for Impulse, Fast and Slow, while the fixed time
	 * constants and Linear have only one form.
	 */
	public static String DetectorTypeImpulse = "Impulse";
	public static String DetectorTypeImpulseShort = "I";
	public static String DetectorTypeFast = "Fast";
	public static String DetectorTypeFastShort = "F";
	public static String DetectorTypeSlow = "Slow";
	public static String DetectorTypeSlowShort = "S";
	public static String DetectorType100ms = "100ms";
	public static String DetectorType125ms = "125ms";
	public static String DetectorType200ms = "200ms";
	public static String DetectorType500ms = "500ms";
	public static String DetectorType1s = "1s";
	public static String DetectorType2s = "2s";
	public static String DetectorType5s = "5s";
	public static String DetectorType10s = "10s";
	public static String DetectorTypeLinear = "Linear";
	public static String DetectorTypeUnknown = "Unknown";

	/**
	 * Result-type labels; ResultTypeLn is a bare L with nothing after it, unlike the complete L95
	 * and L10 entries.
	 */
	public static String ResultTypePeak = "Lpeak";
	public static String ResultTypeSel = "SEL";
	public static String ResultTypeP_P = "P_P";
	public static String ResultTypeMax = "Lmax";
	public static String ResultTypeMin = "Lmin";
	public static String ResultTypeLeq = "Leq";
	public static String ResultTypeRms = "RMS";
	public static String ResultTypeLtm3 = "Ltm3";
	public static String ResultTypeLtm5 = "Ltm5";
	public static String ResultTypeSpl = "SPL";
	public static String ResultTypeVdv = "VDV";
	public static String ResultTypeMtvv = "MTVV";
	public static String ResultTypeL95 = "L95";
	public static String ResultTypeL10 = "L10";
	public static String ResultTypeLn = "L";
	public static String ResultTypeLepd = "LEPd";
	public static String ResultTypeTime = "Int.time";
	/**
	 * The Int.time label with an underscore placeholder in place of the time value.
	 */
	public static String ResultTypeTimeEmpty = "Int.time __.__.__";

	public static String AreYouSureYouWantToAddMarker = "Are you sure you wish to add marker here ?";
	/**
	 * The warning and limit messages come in pairs: the plain field is worded for vibration
	 * exposure, and the field with the 104 suffix is worded for noise levels.
	 */
	public static String WarningReached = "Warning! The vibration exposure action value has been reached!";
	public static String WarningReached104 = "Warning! Noise warning level has been reached!";
	public static String LimitReached = "Warning! The vibration exposure limit has been reached!";
	public static String LimitReached104 = "Alarm! Noise alarm level has been reached!";

	/**
	 * Button and menu captions for confirming, cancelling and closing.
	 */
	public static String Ok	= "OK";
	public static String Cancel = "Cancel";
	public static String CloseDevice = "Turn off instrument";
	/**
	 * Ends with a space, so any text appended to it stays separated from the last word;
	 * CloseAppAndDeviceAll is the complete form that names all connected instruments.
	 */
	public static String CloseAppAndDevice = "Close Assistant and turn off ";
	public static String CloseAppAndDeviceAll = "Close Assistant and turn off all connected instruments.";
	public static String CloseApp = "Close Assistant";
	/**
	 * Lower-case captions for settings values, unlike the upper-case view titles further down.
	 */
	public static String Marker3name= "marker 3 name";
	public static String Marker2name= "marker 2 name";
	public static String Marker1name= "marker 1 name";
	public static String WaveRecLengh= "wave rec. length";
	public static String ExposureDuration = "exposure duration";
	public static String Standard = "standard";
	public static String InstrumentClock = "instrument clock";
	/**
	 * Yes/no question asking whether to copy the mobile device time to the instrument clock.
	 */
	public static String InstrumentClockMessage = "Do you want to synchronize instrument time with mobile device time?";
	public static String NextFileName = "next file name";
	public static String LastSetupLoaded = "last setup loaded";
	public static String SelectSetupToLoading = "select setup to load";
	public static String MeasurementIsRun = "This option is available only when measurement is stopped.";
	/**
	 * Distance, Speed and Version end with a colon and a space so a value can be appended
	 * directly; MaxLengthWarning further down ends the same way.
	 */
	public static String Distance = "Distance: ";
	public static String Speed = "Speed: ";
	public static String Version = "Version: ";
	public static String Alarm = "ALARM!";
	public static String MaxLengthWarning = "Warning! The maximum length is: ";
	/**
	 * Prompts shown when Bluetooth or the location service is off, each offering to open system
	 * settings.
	 */
	public static String DoYouWantTurnBluetooth = "Bluetooth is off. Go to System settings?";
	public static String DoYouWantTurnGPS = "Location service is off. Go to System settings?";

	public static String Closing = "Closing...";
	public static String EnterNewValue = "Enter new value";
	public static String Yes = "Yes";
	public static String No = "No";
	public static String Wait = "Wait";
	/**
	 * Upper-case titles for views such as points, levels, time history, spectrum and location.
	 */
	public static String Points = "POINTS";
	public static String Levels = "LEVELS";
	public static String TimeHistory = "TIME HISTORY";
	public static String Summary = "SUMMARY";
	public static String ChannelResults = "CHANNEL RESULTS";
	public static String Exposure = "EXPOSURE";
	public static String Spectrum = "SPECTRUM";
	public static String Location = "LOCATION";
	public static String Connection = "INSTRUMENTS";
	public static String SetupLoader = "SETUP LOADER";
	public static String ConnectedTo = "Connected to ";
	/**
	 * Per-channel labels for x, y and z: RMS values, aw values, and plain channel names further
	 * down.
	 */
	public static String RMSChannelX = "RMS (channel x)";
	public static String RMSChannelY = "RMS (channel y)";
	public static String RMSChannelZ = "RMS (channel z)";
	public static String AWChannelX = "aw (channel x)";
	public static String AWChannelY = "aw (channel y)";
	public static String AWChannelZ = "aw (channel z)";
	public static String AreYouSureYouWantToStopMeasurement = "Are you sure you want to STOP measurement?";
	public static String AreYouSureYouWantToCloseDevices = "Are you sure you want to close instruments?";
	public static String AreYouSureYouWantToCloseTheApplication = "Are you sure you want to close the application?";
	/**
	 * Shown while the connection is lost.
	 */
	public static String ConnectionLost = "wait for a connection...";
	public static String Exit = "Exit";
	public static String SelectConnection = "Select connection:";
	public static String Scanning = "Scanning....";
	public static String TimeToLimit = "time to limit";
	public static String TimeToAction = "time to action";
	public static String ActionValue = "action value";
	public static String LimitValue = "limit value";
	public static String ChannelX = "channel X";
	public static String ChannelY = "channel Y";
	public static String ChannelZ = "channel Z";
	public static String Cursor = "Cursor";
	/**
	 * Three measurement states: stopped, in progress and paused.
	 */
	public static String MeasurementStop = "Measurement stopped";
	public static String MeasurementStart = "Measurement in progress";
	public static String MeasurementPause = "Measurement paused";
	public static String StartInSituCheck = "Start In-situ check";
	/**
	 * Time-unit abbreviations: sec, min and h.
	 */
	public static String Seconds = "sec";
	public static String Minutes = "min";
	public static String Hours = "h";
	/**
	 * Two logger messages. The first asks for logger On with aw added to Time History results; the
	 * second rejects logger steps under one second.
	 */
	public static String LoggerIsNotCorrectlySet = "Logger is not set correctly, check settings and set logger On and add aw to Time History Results";
	public static String LoggerStepTooShort = "Logger is not set correctly, logger step < 1 s is currently not supported by Time History view.";
	public static String ThisSignIsNotAllowed = "This sign is not allowed";
	public static String InSituCheck = "In-situ check";
	public static String CurrentReadings = "Results:";
	public static String NoError = "NO ERROR";
	public static String Error = "ERROR";
	public static String Averaging = "Averaging...";
	public static String SetupListIsEmpty = "List of setups is empty.";
	public static String ErrorInChannel = "Error in channel";
	public static String NoErrorInChannel = "No error in channel";
	public static String WeakNetworkCoverage = "Too weak BT connection";
	public static String AllInstruments = "all instruments";
	public static String Connecting = "connecting...";
	public static String MeasurementTime = "Measurement Time";
	public static String CurrentDose = "Current Dose";
	public static String Switching = "Preparing to switch on";
	public static String SendMail = "Send E-mail";
	public static String SendSMS = "Send SMS";
	public static String AutoSMS = "Set Auto SMS";
	/**
	 * PIN prompts: EnterFourNumbers asks for four digits from 0 to 9, SetCorectPin asks again
	 * after a wrong entry, and NewPinHasBeenSet confirms the result.
	 */
	public static String SetNewPin = "Enter PIN.";
	public static String SetCorectPin = "PIN incorrect. Type new.";
	public static String NewPinHasBeenSet = "PIN was specified";
	public static String EnterFourNumbers = "Enter [4] numbers from 0 to 9";
	public static String ConfigureAutoSMS = "Configure auto SMS";
	/**
	 * Confirmation texts for switching auto SMS on and off.
	 */
	public static String AutoSMSEndbled = "Auto SMS has been enabled";
	public static String AutoSMSDisabled = "Auto SMS has been disabled";
	public static String ConnectionLabel = "Instruments";
	public static String DataSynchronization = "Wait for data synchronization ...";
	public static String MeasureFunctionIsNotSpecrum = "Measurement Function is not set for spectrum";
	/**
	 * LockGesture reports map drag/zoom OFF and UnLockGesture reports it ON, so the two texts are
	 * the reverse of what the field names suggest.
	 */
	public static String LockGesture = "Map drag/zoom mode OFF";
	public static String UnLockGesture = "Map drag/zoom mode ON";
	public static String AreYouSureYouWantToTurnOff = "Are you sure you want to turn off instrument?";
	public static String SetPhoneNumber = "Set phone number:";
	public static String Ident = "Identify this instrument";
	public static String About = "About";
	/**
	 * Status lines for an instrument that is off or is being switched on.
	 */
	public static String TurnedOff = "Status: Turned OFF";
	public static String TurningON = "Status: Turning ON ...";
	public static String ConnectionIsBusy = "Connection is busy";
	public static String EnterNewUnitName = "Enter instrument name:";
	public static String UnitName = "Instrument name";
	/**
	 * Short exposure and dose labels such as CDose, A(8), DOSE 8H and Pr. DOSE.
	 */
	public static String CDose = "CDose";
	public static String Aren ="aren";
	public static String A8 = "A(8)";
	public static String CurrentExposure = "Current exposure";
	public static String MaxCrestFactor = "max crest factor";
	public static String LPoints = "points";
	public static String TimeToFullDOSE = "Time to full DOSE";
	public static String Dose8H = "DOSE 8H";
	public static String PrDose = "Pr. DOSE";
	public static String Dose = "DOSE";

	/**
	 * Labels for a peak count and a no-motion time.
	 */
	public static String PeaksCounter = "Peaks counter";
	public static String NoMotionTime = "No motion time";

	/**
	 * Photo actions and the ON and OFF captions of a Do not use toggle.
	 */
	public static String TakePhoto = "Take photo";
	public static String DoNotUseOn = "Do not use - ON";
	public static String DoNotUseOff = "Do not use - OFF";
	public static String ShowPhoto = "Show photo";
}
