package com.gardarel.celltracker;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import com.google.android.gms.maps.model.d;
import java.io.FileOutputStream;
import java.text.DecimalFormat;

public class CellTracker extends a.d.a.e
		implements com.google.android.gms.maps.e {

	static boolean debugLogging = false;
	static private boolean mmapEnabled = true;
	static private boolean cellWriteEnabled = true;
	static private boolean soundEnabled = false;
	static private boolean keepScreenOn = true;
	static private boolean firstFix = false;
	private int bearing;
	private boolean gsmActive;
	private boolean gsmFlagPending;
	private double lteLongitude;
	private double lteLatitude;
	private int gpsAccuracy;
	private boolean hasSignal;
	private boolean hasAltitude;
	private int cellIndex;
	long eventTime;
	private int baseStationIndex;
	private int prevGsmSector;
	private int baseStationId;
	private boolean running;
	private boolean cdmaLocationSet;
	private boolean gsmLocationKnown;
	private boolean lteLookupValid;
	private double cellLongitude;
	private double cellLatitude;
	private boolean handlerScheduled;
	private TelephonyManager telephonyManager;
	private int cellType;
	private String networkOperator;
	private int networkMcc;
	private int networkMnc;
	private int prevMnc;
	private boolean hasGsmInfo;
	private int cdmaSystemId;
	private int cdmaNetworkId;
	private int cdmaBaseId;
	private int cdmaSignal;
	private int cellLac;
	private int gnssEventCount;
	private int cdmaLevel;
	private int cdmaLatitude;
	private int cdmaLongitude;
	private int gsmLac2;
	private int gsmCid2;
	private int gsmPsc;
	private int prevLac;
	private long prevCid;
	private long lteCellId;
	private int lteTac;
	private int cdmaBaseLevel;
	private int cellId2;
	private int lteRsrp;
	private int lteRsrq;
	private int lteRssnr;
	private int lteCqi;
	private int lteTimingAdvance;
	private int dataNetworkType;
	private int dataState;
	private int evdoEcio2;
	private long cellInfoTime;
	private long lastCellTime3;
	private long lastCellMs;
	private FileOutputStream logStream;
	private int lineCount;
	private int statusCode;
	private String lastMessage;
	private String networkTypeName;
	DecimalFormat decimalFormat;
	DecimalFormat shortDecimalFormat;
	d cellShape;
	com.google.android.gms.maps.model.f mapOverlay;
	com.google.android.gms.maps.model.e mapElement;
	d gpsShape;
	private CellLocation cellLocation;
	boolean mapReady;
	int mapWidth;
	int mapHeight;
	private final PhoneStateListener phoneStateListener;

	/**
	 * Non-static, so every callback reads and writes the enclosing CellTracker's fields. Lint's
	 * API-level check is off for the whole class, so each newer call needs its own SDK_INT guard,
	 * as onDisplayInfoChanged has.
	 */
	@SuppressLint("NewApi")
	public class PhoneListener extends PhoneStateListener
			implements PhoneStateListener.CellLocationChangedListener,
			PhoneStateListener.CellInfoChangedListener,
			PhoneStateListener.SignalStrengthsChangedListener,
			PhoneStateListener.DataActivityListener,
			PhoneStateListener.DataConnectionStateChangedListener,
			PhoneStateListener.DisplayInfoChangedListener,
			PhoneStateListener.UserMobileDataStateChangedListener {

		boolean verbose = false;

		@Override
		public void onCellLocationChanged(CellLocation cellLocation) {
			if (verbose) {
				Log.e("onCellLocationChanged", cellLocation.toString());
			}
			super.onCellLocationChanged(cellLocation);

			// Returns before any state changes, so the repeat counter and the stored location are
			// untouched.
			if (cellLocation == null) {
				if (debugLogging) {
					Log.w("onCellLocationChanged", "Null cellLocation?");
				}
				if (keepScreenOn) {
					writeCellString("// onCellLocationChanged Null cellLocation\n");
				}
				return;
			}

			// Ignore a repeated cell location, but only up to 8 times in a row
			if (cellLocation.equals(CellTracker.this.cellLocation)
					&& evdoEcio2++ < 8) {
				// Only GSM and CDMA repeats are dropped; a repeated location of another class
				// falls through.
				if (cellLocation instanceof GsmCellLocation) {
					if (debugLogging) {
						Log.d("onCellLocationChanged", "Ignoring repeated GSM cell location "
								+ (GsmCellLocation) cellLocation);
					}
					return;
				} else if (cellLocation instanceof CdmaCellLocation) {
					if (debugLogging) {
						Log.d("onCellLocationChanged", "Ignoring repeated CDMA cell location "
								+ (CdmaCellLocation) cellLocation);
					}
					return;
				}
			} else {
				// Reached on a new location and also on the ninth repeat in a row, since the
				// counter test fails once it reaches 8. Resetting here means a steady repeat is
				// processed once every nine events.
				evdoEcio2 = 0;
			}

			if (debugLogging) {
				Log.v("onCellLocationChanged", "CellLocation:     " + cellLocation);
			}
			CellTracker.this.cellLocation = cellLocation;
			CellTracker.this.lastCellTime3 = CellTracker.this.cellInfoTime =
					System.currentTimeMillis();
			// Cleared on every accepted event so a GSM location never carries over CDMA base
			// station coordinates.
			CellTracker.this.cdmaLatitude = CellTracker.this.cdmaLongitude = Integer.MAX_VALUE;
			CellTracker.this.cdmaLocationSet = false;

			CellTracker.this.networkOperator = telephonyManager.getNetworkOperator();
			if (CellTracker.this.networkOperator != null) {
				CellTracker.this.parseOperator(CellTracker.this.networkOperator, false);
			}

			int pType = 0;
			if (cellLocation instanceof GsmCellLocation) {
				GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
				if (debugLogging) {
					Log.v("onCellLocationChanged", "GsmCellLocation:  " + gsmCellLocation);
				}
				if (keepScreenOn) {
					writeCellString("// onCellLocationChanged GSM " + gsmCellLocation + "\n");
				}

				int cellId = gsmCellLocation.getCid();
				if (cellId == Integer.MAX_VALUE) {
					// show as "-1"
					cellId = -1;
				}
				int locAreaId = gsmCellLocation.getLac();
				if (locAreaId == Integer.MAX_VALUE) {
					// show as "-1"
					locAreaId = -1;
				}
				int cellDigit = gsmCellLocation.getPsc();
				// Unlike the CDMA branch, this only logs; the -1 values go on and are filtered by
				// the positive checks below.
				if (locAreaId == -1 && cellId == -1) {
					Log.e("onCellLocationChanged", "Ignoring worthless GSM cell location "
							+ gsmCellLocation);
				}
				// A scrambling code, or the same LAC and CID as the last LTE cell, marks an LTE location
				if ((cellDigit == -1 || cellDigit == Integer.MAX_VALUE)
						&& (locAreaId != lteTac || cellId != lteCellId)) {
					baseStationIndex = guessGsmSectorDigit(cellId);
					if (debugLogging) {
						Log.w("onCellLocationChanged", "PhoneType "
								+ radioTypeName(TelephonyManager.PHONE_TYPE_GSM)
								+ " sectorDigit " + baseStationIndex
								+ " (CID " + cellId + ")");
					}
					gsmLocationKnown = lookupGsmLatLng(networkMcc, networkMnc, locAreaId, cellId);
					pType = TelephonyManager.PHONE_TYPE_GSM;
					// A GSM cell clears the stored CDMA identity; the CDMA branch likewise clears
					// the GSM one.
					cdmaSystemId = cdmaNetworkId = cdmaBaseId = 0;
					// Normalised only on the GSM path; on the LTE path a real PSC is kept and
					// passed to the sector guess.
					if (cellDigit == Integer.MAX_VALUE) {
						cellDigit = -1;
					}
					// The sector step is worked out only within one LAC and for a known sector
					// digit. An unchanged CID leaves cdmaLevel as it was.
					if (locAreaId == prevLac && baseStationIndex > 0) {
						if (cellId != prevCid) {
							// Same cell apart from the sector bits: step between sectors, wrapped into -1..1
							if (((cellId ^ prevCid) & ~cellIndex) == 0) {
								// Sectors are treated as a ring of three. Moving from sector 1 to
								// 3 gives 2, which wraps to -1; moving from 3 to 1 gives -2, which
								// wraps to 1.
								cdmaLevel = baseStationIndex - prevGsmSector;
								if (cdmaLevel < -1) {
									cdmaLevel += 3;
								} else if (cdmaLevel > 1) {
									cdmaLevel -= 3;
								}
							} else {
								cdmaLevel = 0;
							}
						}
					} else {
						cdmaLevel = 0;
					}
				} else {
					Log.e("onCellLocationChanged",
							"LAC " + locAreaId + " CID " + cellId
									+ " PSC " + cellDigit
									+ " (TAC " + lteTac + " CI " + lteCellId + ") LTE?");
					// 4 is the LTE type here
					pType = 4;
					// The LTE path stores its sector digit in baseStationId, not baseStationIndex.
					// The prevGsmSector update below therefore copies the value left by an earlier
					// GSM or CDMA event.
					baseStationId = guessLteSectorDigit(0, 0, cellId, cellDigit);
					if (debugLogging) {
						Log.w("onCellLocationChanged", "PhoneType "
								+ radioTypeName(4)
								+ " sectorDigit " + baseStationId
								+ " (CID " + cellId + ")");
					}
					lteLookupValid = lookupLteLatLng(networkMcc, networkMnc, locAreaId, cellId);
				}

				if (mmapEnabled) {
					// A GSM location event without a cell location is not helpful
					if (locAreaId > 0 && cellId > 0) {
						if (pType == 4) {
							// LTE and GSM requests use separate result fields: lteLongitude and
							// lteLatitude here, cellLongitude and cellLatitude otherwise.
							lteLongitude = lteLatitude = 0;
							gpsAccuracy = -1;
							hasSignal = true;
							hasAltitude = true;
							requestMmapLocation(networkMcc, networkMnc, locAreaId, cellId, pType);
						} else {
							cellLongitude = cellLatitude = 0;
							bearing = -1;
							gsmActive = true;
							gsmFlagPending = true;
							requestMmapLocation(networkMcc, networkMnc, locAreaId, cellId, pType);
						}
					}
				}

				// The previous MNC and LAC are updated after the call, and only when one of them
				// changed.
				if (networkMnc != prevMnc || locAreaId != prevLac) {
					updateRegisteredInfo();
					prevMnc = networkMnc;
					prevLac = locAreaId;
				}
				prevCid = cellId;
				prevGsmSector = baseStationIndex;

				// Only a positive LAC and CID overwrite the stored identity, so an invalid event
				// keeps the last good one. lteTac and lteCellId also feed the LTE test above on
				// the next event.
				if (locAreaId > 0 && cellId > 0) {
					if (pType == TelephonyManager.PHONE_TYPE_GSM) {
						gsmLac2 = locAreaId;
						gsmCid2 = cellId;
						gsmPsc = cellDigit;
					} else if (pType == 4) {
						lteTac = locAreaId;
						lteCellId = cellId;
						cdmaBaseLevel = cellDigit;
					}
				}
			}
			else if (cellLocation instanceof CdmaCellLocation) {
				CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
				if (debugLogging) {
					Log.v("onCellLocationChanged", "CdmaCellLocation: " + cdmaCellLocation);
				}
				if (keepScreenOn) {
					writeCellString("// onCellLocationChanged CDMA " + cdmaCellLocation + "\n");
				}

				// This local shadows the baseStationId field, which holds the LTE sector digit.
				int baseStationId = cdmaCellLocation.getBaseStationId();
				int networkId = cdmaCellLocation.getNetworkId();
				int systemId = cdmaCellLocation.getSystemId();
				// CDMA coordinates are in quarter arc-seconds, with Integer.MAX_VALUE meaning
				// unknown: 1296000 = 90 × 3600 × 4 and 2592000 = 180 × 3600 × 4.
				cdmaLatitude = cdmaCellLocation.getBaseStationLatitude();
				cdmaLongitude = cdmaCellLocation.getBaseStationLongitude();
				// Only an identity of all -1 is rejected; this returns before any sector, map or
				// log state changes.
				if (systemId == -1 && networkId == -1 && baseStationId == -1) {
					Log.e("onCellLocationChanged", "Ignoring worthless CDMA cell ID " + cdmaCellLocation);
					running = false;
					return;
				}
				// Some devices report latitude and longitude in each other's fields
				if (cdmaLatitude != Integer.MAX_VALUE && cdmaLongitude != Integer.MAX_VALUE
						&& ((cdmaLatitude < -1296000 || cdmaLatitude > 1296000)
						&& (cdmaLongitude >= -129600 && cdmaLongitude <= 129600)
						|| Build.VERSION.SDK_INT == 26 && cdmaLatitude < 0 && cdmaLongitude > 0)) {
					if (debugLogging) {
						Log.e("onCellLocationChanged", "Swapped latitude "
								+ cdmaLatitude + " and longitude " + cdmaLongitude);
					}
					int tmp = cdmaLongitude;
					cdmaLongitude = cdmaLatitude;
					cdmaLatitude = tmp;
				}

				if (cdmaLatitude == 0 && cdmaLongitude == 0) {
					running = false;
				} else {
					running = (cdmaLatitude >= -1296000 && cdmaLatitude <= 1296000)
							&& (cdmaLongitude >= -2592000 && cdmaLongitude <= 2592000);
				}
				running = updateLocation(cdmaLatitude, cdmaLongitude);

				// A successful lookup marks the location usable whatever updateLocation returned.
				if (lookupCdmaLatLng(systemId, networkId, baseStationId)) {
					running = true;
				}
				gsmLac2 = gsmCid2 = 0;
				gsmPsc = -1;

				baseStationIndex = guessCdmaSectorDigit(systemId, baseStationId);
				// cdmaSignal and cellLac hold the previous system and network IDs, and
				// gnssEventCount the previous base station ID, as stored further down. A change of
				// system or network resets the sector step.
				if (systemId == cdmaSignal && networkId == cellLac && baseStationIndex > 0) {
					if (baseStationId != gnssEventCount) {
						// Same base station apart from the sector bits: step between sectors, wrapped into -1..1
						if (((gnssEventCount ^ baseStationId) & ~cellIndex) == 0) {
							cdmaLevel = baseStationIndex - prevGsmSector;
							if (cdmaLevel < -1) {
								cdmaLevel += 3;
							} else if (cdmaLevel > 1) {
								cdmaLevel -= 3;
							}
						} else {
							cdmaLevel = 0;
						}
					}
				} else {
					cdmaLevel = 0;
				}

				if (mmapEnabled) {
					if (systemId > 0 && networkId > 0 && baseStationId > 0) {
						cellLongitude = cellLatitude = 0;
						bearing = -1;
						gsmActive = true;
						gsmFlagPending = true;
						requestMmapLocation(networkMcc, systemId, networkId, baseStationId,
								TelephonyManager.PHONE_TYPE_CDMA);
					}
				}
				if (systemId != cdmaSignal || networkId != cellLac) {
					updateRegisteredInfo();
					cdmaSignal = systemId;
					cellLac = networkId;
				}
				gnssEventCount = baseStationId;
				prevGsmSector = baseStationIndex;
				// Only the CDMA branch sets cellType; after a GSM event, the check below uses the
				// value left from earlier.
				cellType = TelephonyManager.PHONE_TYPE_CDMA;

				if (systemId > 0 && networkId > 0 && baseStationId > 0) {
					cdmaSystemId = systemId;
					cdmaNetworkId = networkId;
					cdmaBaseId = baseStationId;
				}
				pType = TelephonyManager.PHONE_TYPE_CDMA;
			} else {
				Log.wtf("onCellLocationChanged", "Not GSM or CDMA class "
						+ cellLocation.getClass());
				Log.wtf("onCellLocationChanged",
						"Not an instance of CdmaCellLocation or GsmCellLocation " + cellLocation);
				if (keepScreenOn) {
					writeCellString("// onCellLocationChanged " + cellLocation + "\n");
				}
				if (debugLogging) {
					Log.e("onCellLocationChanged", "GSM reset: "
							+ gsmLac2 + ":" + gsmCid2 + " " + gsmPsc);
				}
				gsmLac2 = gsmCid2 = 0;
				gsmPsc = -1;
				if (debugLogging) {
					Log.e("onCellLocationChanged", "CDMA reset: "
							+ cdmaSystemId + ":" + cdmaNetworkId + ":" + cdmaBaseId);
				}
				cdmaSystemId = cdmaNetworkId = cdmaBaseId = 0;
				cellType = 0;
				if (debugLogging) {
					writeCellString("// onCellLocationChanged ERROR: " + cellLocation + "\n");
				}
				return;
			}

			if (cellType == TelephonyManager.PHONE_TYPE_CDMA
					|| cellType == TelephonyManager.PHONE_TYPE_GSM) {
				updateVoiceText(true);
				updateLine6(TelephonyManager.PHONE_TYPE_CDMA);
			}

			String message = null;
			// Only CDMA events are drawn on the map here; message stays null when the location is
			// not usable.
			if (pType == TelephonyManager.PHONE_TYPE_CDMA) {
				if (running) {
					message = buildCellId(TelephonyManager.PHONE_TYPE_CDMA);
				}
				showCdmaBaseOnMap(running, baseStationIndex, message);
			}

			if (cellWriteEnabled && logStream != null) {
				writeCellRow(CellEvent.BASE);
			}

			if (!handlerScheduled) {
				scheduleCellUpdate("onCellLocationChanged", 5);
			}
		}

		@Override
		public void onDataActivity(int direction) {
			if (verbose) {
				Log.e("onDataActivity", "direction " + direction);
			}
			// Only logs; dataState is the value last stored by onDataConnectionStateChanged.
			String s = " " + getDataStateName(dataState);
			switch (direction) {
				case TelephonyManager.DATA_ACTIVITY_NONE:
					String s1 = "DATA_ACTIVITY_NONE" + s;
					if (dataState == TelephonyManager.DATA_CONNECTED) {
						if (debugLogging) {
							Log.i("onDataActivity", s1);
						}
					} else {
						if (debugLogging) {
							Log.i("onDataActivity", s1);
						}
					}
					break;
				case TelephonyManager.DATA_ACTIVITY_IN:
					String s2 = "DATA_ACTIVITY_IN" + s;
					if (dataState == TelephonyManager.DATA_CONNECTED) {
						if (debugLogging) {
							Log.i("onDataActivity", s2);
						}
					} else {
						if (debugLogging) {
							Log.i("onDataActivity", s2);
						}
					}
					break;
				case TelephonyManager.DATA_ACTIVITY_INOUT:
					String s3 = "DATA_ACTIVITY_INOUT" + s;
					if (dataState == TelephonyManager.DATA_CONNECTED) {
						if (debugLogging) {
							Log.i("onDataActivity", s3);
						}
					} else {
						if (debugLogging) {
							Log.i("onDataActivity", s3);
						}
					}
					break;
				case TelephonyManager.DATA_ACTIVITY_OUT:
					String s4 = "DATA_ACTIVITY_OUT" + s;
					if (dataState == TelephonyManager.DATA_CONNECTED) {
						if (debugLogging) {
							Log.i("onDataActivity", s4);
						}
					} else {
						if (debugLogging) {
							Log.i("onDataActivity", s4);
						}
					}
					break;
				case TelephonyManager.DATA_ACTIVITY_DORMANT:
					String s5 = "DATA_ACTIVITY_DORMANT" + s;
					if (dataState == TelephonyManager.DATA_CONNECTED) {
						if (debugLogging) {
							Log.i("onDataActivity", s5);
						}
					} else {
						if (debugLogging) {
							Log.i("onDataActivity", s5);
						}
					}
					break;
				default:
					Log.e("onDataActivity", "DATA_ACTIVITY_UNKNOWN " + getDataStateName(dataState));
			}
		}

		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			if (verbose) {
				Log.e("onDataConnectionState", "state " + state + " type " + networkType);
			}
			super.onDataConnectionStateChanged(state, networkType);
			lastCellMs = cellInfoTime = System.currentTimeMillis();
			dataNetworkType = networkType;
			dataState = state;

			String msgText = "DATA " + getDataStateName(state)
					+ " " + decodeNetworkType(networkType);
			// Stays -1 when sound is off.
			int tone = -1;
			if (soundEnabled) {
				tone = mapCellTypeToCode(state, networkType);
			}
			showMessage(msgText, 1, tone);
			if (debugLogging) {
				Log.i("onDataConnectionState", msgText);
			}

			// Any data network type other than LTE resets the LTE signal values to their sentinels
			// (-1, or Integer.MAX_VALUE for RSSNR) before the row below is written.
			if (dataNetworkType != TelephonyManager.NETWORK_TYPE_LTE) {
				cellId2 = Integer.MAX_VALUE;
				lteRsrp = lteRsrq = lteCqi = -1;
				lteRssnr = Integer.MAX_VALUE;
				lteTimingAdvance = -1;
			} else {
				hasGsmInfo = true;
			}

			if (cellWriteEnabled && logStream != null) {
				writeCellRow(CellEvent.DATA);
			}

			updateRadioLine(true);
			updateCellText();
			updateSignalText(true, false);
		}

		@Override
		public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
			if (verbose) {
				Log.e("onDisplayInfoChanged", telephonyDisplayInfo.toString());
			}
			// The TelephonyDisplayInfo getters need API 30; below that this callback does nothing.
			if (Build.VERSION.SDK_INT >= 30) {
				int networkType = telephonyDisplayInfo.getNetworkType();
				int overrideNetworkType = telephonyDisplayInfo.getOverrideNetworkType();

				String str = "NetworkType " + decodeNetworkType(networkType);
				// firstFix becomes true for any override and false only for plain LTE; other types
				// without an override leave it unchanged.
				if (overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE) {
					if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
						str += " (not 5G)";
						firstFix = false;
					}
				} else {
					str += " overrideNetworkType " + nrModeName(overrideNetworkType);
					firstFix = true;
				}
				if (debugLogging) {
					Log.w("onDisplayInfoChanged", str);
				}
				if (keepScreenOn) {
					writeCellString("// onDisplayInfoChanged " + str + "\n");
				}
				setStatusText(str, true);
				showMessage(str, 1, -1);
			}
		}
	}
}
