/*
 * Runs a once-a-second loop that uploads stored events in batches, channel by channel. It reads
 * each batch back from the event database, signs it with that channel's entry in the shared
 * signature map and posts it. Every posted message is then written back to the database with a
 * status chosen by the response code, so a failed batch stays stored for a later round. A pending
 * retry count, kept per thread, makes the loop resend on the next tick instead of waiting for the
 * configured interval. sendFromDB lets another thread drain the database on demand through the
 * same path.
 */
package com.belletec.eventAnalyzer.report;

import android.os.SystemClock;

import com.belletec.eventAnalyzer.data.ConfigSettings;
import com.belletec.eventAnalyzer.data.IngestSignature;
import com.belletec.eventAnalyzer.database.EventDataManager;
import com.belletec.eventAnalyzer.timing.CalibratedClock;
import com.belletec.eventAnalyzer.upload.FunnyLog;
import com.belletec.eventAnalyzer.upload.IngestClient;

import java.util.AbstractMap;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BatchSendRunnable implements Runnable {
	private final int batchInterval;
	private CalibratedClock calibrator;
	/**
	 * Shared with EventReporter. Its keys decide which channels each round sends, and sendData
	 * writes nonce, timestamp, channel and body into the stored signature object itself.
	 */
	private ConcurrentHashMap<Integer, IngestSignature> signatures;
	private final Random random;
	/**
	 * Seconds counter that starts at 1. It is volatile because sendFromDB resets it from the
	 * caller's thread while run increments it.
	 */
	private volatile int tickCount;
	/**
	 * Per-thread count of failed non-5xx sends; the run thread and any thread calling sendFromDB
	 * each see their own value.
	 */
	ThreadLocal<Integer> retryTimes;

	public BatchSendRunnable(CalibratedClock calibrator, ConcurrentHashMap<Integer, IngestSignature> signatures) {
		this.random = new Random();
		this.batchInterval = 1;
		this.tickCount = 1;
		this.retryTimes = new ThreadLocal();
		this.calibrator = calibrator;
		this.signatures = signatures;
		resetRetryTime();
	}

	private void resetRetryTime() {
		try {
			this.retryTimes.set(Integer.valueOf(0));
		} catch (Exception e) {
			if (FunnyLog.isDebugEnabled()) {
				FunnyLog.error("SendRunnable -> resetRetryTime error: " + e.getMessage());
			}
		}
	}

	private int getRetryTime() {
		try {
			Integer num = this.retryTimes.get();
			if (num == null) {
				this.retryTimes.set(Integer.valueOf(0));
				return 0;
			}
			return num.intValue();
		} catch (Exception e) {
			if (FunnyLog.isDebugEnabled()) {
				FunnyLog.error("SendRunnable -> getRetryTime error: " + e.getMessage());
			}
			return 0;
		}
	}

	private void setRetryTime(int retryTime) {
		try {
			this.retryTimes.set(Integer.valueOf(retryTime));
		} catch (Exception e) {
			if (FunnyLog.isDebugEnabled()) {
				FunnyLog.error("SendRunnable -> resetRetryTime error: " + e.getMessage());
			}
		}
	}

	private void resetTickCount() {
		this.tickCount = 1;
	}

	/**
	 * Stamps the row with the calibrated clock's current time in milliseconds, not with the
	 * event's own time.
	 */
	private void saveToDB(String data, int channelType, int uploadStatus) {
		try {
			Date date = this.calibrator.toDate(SystemClock.elapsedRealtime());
			EventDataManager.getInstance().saveEventData(data, date.getTime(), channelType, uploadStatus);
		} catch (Exception e) {
			if (FunnyLog.isDebugEnabled()) {
				FunnyLog.error("SendRunnable -> saveObjToDB error: " + e.getMessage());
			}
		}
	}

	/**
	 * Splits a sent batch back into rows of the form {"messages":[message]}, the shape
	 * getDataFromDB reads. A message that fails is logged and the rest are still saved.
	 */
	private void saveArrayToDB(JSONArray dataArray, int channelType, int uploadStatus) {
		for (int i = 0; i < dataArray.length(); i++) {
			try {
				// save each message as its own record
				JSONObject message = dataArray.getJSONObject(i);
				JSONObject save = new JSONObject();
				JSONArray buffer = new JSONArray();
				buffer.put(message);
				save.put("messages", buffer);
				String data = save.toString();
				saveToDB(data, channelType, uploadStatus);
			} catch (Throwable e) {
				if (FunnyLog.isDebugEnabled()) {
					FunnyLog.error("SendRunnable -> parse again save data error: " + e.getMessage());
				}
			}
		}
	}

	private int getDbCount(int channelType) {
		EventDataManager eventDataManager = EventDataManager.getInstance();
		return eventDataManager.getEventDataCount(channelType);
	}

	private JSONArray getDataFromDB(int channelType) {
		try {
			EventDataManager eventDataManager = EventDataManager.getInstance();
			// Reads at most the configured report size of rows for the channel, passing the range
			// as the string "0, <limit>".
			JSONArray dataFromDB = eventDataManager.getEventData(("0, " + ConfigSettings.getReportSizeLimit()), channelType, false);
			if (dataFromDB == null) {
				return null;
			}
			int length = dataFromDB.length();
			if (length <= 0) {
				return null;
			}
			JSONArray messages = new JSONArray();
			for (int i = 0; i < length; i++) {
				JSONObject row = dataFromDB.getJSONObject(i);
				if (row != null) {
					String rowData = row.getString("data");
					int rowChannelType = row.getInt("channel_type");
					JSONObject dataObject = new JSONObject(rowData);
					dataObject.put("channel_type", rowChannelType);
					// Only the first entry of each row's messages array is taken, matching the
					// one-message rows written by saveArrayToDB and EventReporter.report. Any
					// parse error drops the whole batch by returning null.
					messages.put(dataObject.getJSONArray("messages").getJSONObject(0));
				}
			}
			return messages;
		} catch (Exception e) {
			if (FunnyLog.isDebugEnabled()) {
				FunnyLog.error("SendRunnable -> getDataFromDB error: " + e.getMessage());
			}
			return null;
		}
	}

	private void sendData(boolean fromDB, int channelType) {
		if (!ConfigSettings.canSend()) {
			return;
		}
		JSONArray params = getDataFromDB(channelType);
		if (params == null) {
			return;
		}
		try {
			if (params.length() <= 0) {
				return;
			}
			IngestSignature ingestSignature = this.signatures.get(channelType);
			// Each post gets a fresh nonce, a non-negative int below Integer.MAX_VALUE. The
			// timestamp is calibrated time in whole seconds.
			ingestSignature.setNonce("" + this.random.nextInt(Integer.MAX_VALUE));
			ingestSignature.setTimestamp(((this.calibrator.toDate(SystemClock.elapsedRealtime()).getTime()) / 1000) + "");
			ingestSignature.setChannelType(channelType);
			JSONObject data = new JSONObject();
			data.put("messages", params);
			String sendData = data.toString();
			ingestSignature.setBody(sendData);
			if (FunnyLog.isDebugEnabled()) {
				FunnyLog.info("SendRunnable->now sendData: " + data.toString(3));
			}
			int responseCode = 0;
			try {
				// If the post throws, responseCode stays 0, which is handled below like any other
				// non-5xx failure.
				responseCode = IngestClient.postIngest(ingestSignature, sendData);
			} catch (Exception e) {
			}
			if (FunnyLog.isDebugEnabled()) {
				FunnyLog.info("SendRunnable-> responseCode: " + responseCode);
			}
			if (responseCode == 200) {
				if (FunnyLog.isDebugEnabled()) {
					FunnyLog.info(Thread.currentThread().getId()+" SendRunnable -> send success: " + params.toString(4));
				}
				resetRetryTime();
				saveArrayToDB(params, channelType, 2);
				// Further draining happens only on the database path: sendFromDB recurses through
				// here for as long as getDbCount reports rows for the channel.
				if (fromDB) {
					int count = getDbCount(channelType);
					if (FunnyLog.isDebugEnabled()) {
						FunnyLog.info("SendRunnable -> dataCountFromDB: " + count);
					}
					if (count > 0) {
						sendFromDB(channelType);
					}
				}
			} else {
				// Non-5xx failure. On the first failure the count goes from 0 to 1 and the method
				// returns, so the next run tick sees a pending retry and resends at once. A second
				// failure reaches 2, skips the return, and the count is reset below, which puts
				// sending back on the interval schedule. A 412 instead clears the count with no
				// retry.
				if (responseCode < 500 || responseCode > 599) {
					if (responseCode == 412) {
						resetRetryTime();
						saveArrayToDB(params, channelType, 0);
						return;
					}
					saveArrayToDB(params, channelType, 0);
					setRetryTime(getRetryTime() + 1);
					resetTickCount();
					if (getRetryTime() < 2) {
						return;
					}
				} else {
					// On a 5xx the batch is kept with status 0 but gets no quick retry; the tick
					// counter restarts, so the next try waits a full interval.
					saveArrayToDB(params, channelType, 0);
					resetTickCount();
				}
				resetRetryTime();
			}
		} catch (Throwable e) {
			resetRetryTime();
			if (FunnyLog.isDebugEnabled()) {
				FunnyLog.error("SendRunnable -> sendReport error: " + e.getMessage());
			}
		}
	}

	public void sendFromDB(int channelType) {
		resetTickCount();
		sendData(true, channelType);
	}

	@Override
	public final void run() {
		while (true) {
			int batchDur = ConfigSettings.getReportInterval();
			// With no pending retry, channels are sent only on ticks that are multiples of the
			// configured interval, and a batchDur of 0 disables these sends.
			if (getRetryTime() == 0 || this.tickCount % 1 != 0) {
				if (batchDur != 0 && this.tickCount % batchDur == 0) {
					for (Integer channelType : ((AbstractMap<Integer, IngestSignature>) this.signatures).keySet()) {
						sendData(false, channelType);
					}
					EventDataManager eventDataManager = EventDataManager.getInstance();
					// After each interval round the database is asked to trim itself.
					eventDataManager.trimIfOversized();
				}
			} else {
				// A retry is pending, so every channel is sent now. For batchDur 5, resetting to 1
				// puts the next interval send at tick 5, four seconds later.
				resetTickCount();
				for (Integer channelType : ((AbstractMap<Integer, IngestSignature>) this.signatures).keySet()) {
					sendData(false, channelType);
				}
			}
			try {
				// Interruptions are swallowed, so this loop never ends.
				this.tickCount++;
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	}
}
