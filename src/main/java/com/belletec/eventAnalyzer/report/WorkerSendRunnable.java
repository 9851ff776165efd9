/*
 * Consumes queued reports one at a time, posting each with a freshly signed copy of the channel's
 * credentials and recording the outcome in the event database. A success or a 412 is stored with
 * status 2, and a 5xx or a second non-5xx failure is stored with status 0. The first non-5xx
 * failure is retried once after a one-second pause. The idle flag keeps the run loop from taking a
 * new report until the current one has finished.
 */
package com.belletec.eventAnalyzer.report;

import android.os.SystemClock;

import com.belletec.eventAnalyzer.data.IngestSignature;
import com.belletec.eventAnalyzer.data.ReportInfo;
import com.belletec.eventAnalyzer.database.EventDataManager;
import com.belletec.eventAnalyzer.timing.CalibratedClock;
import com.belletec.eventAnalyzer.upload.FunnyLog;
import com.belletec.eventAnalyzer.upload.IngestClient;

import java.util.Date;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

public class WorkerSendRunnable implements Runnable {
	LinkedBlockingQueue<ReportInfo> queue;
	/**
	 * Pause before each take; EventReporter passes 0.
	 */
	private long delayMillis;

	/**
	 * Failed-attempt count for the thread running this worker.
	 */
	ThreadLocal<Integer> retryTimes = new ThreadLocal();

	private boolean idle = true;

	public WorkerSendRunnable(LinkedBlockingQueue<ReportInfo> queue, long delayMillis) {
		this.queue = queue;
		this.delayMillis = delayMillis;
		resetRetryTime();
	}

	private void takeAndSend() {
		try {
			if (delayMillis > 0) {
				Thread.sleep(delayMillis);
			}
			// Blocks until a report arrives. A report without a signature or clock is dropped
			// without being stored.
			ReportInfo report = queue.take();
			if (null == report) {
				return;
			}

			IngestSignature ingestSignature = report.getIngestSignature();
			if (null == ingestSignature) {
				return;
			}

			CalibratedClock calibratedTime = report.getCalibratedTime();
			if (null == calibratedTime) {
				return;
			}

			int channelType = report.getChannelType();
			String sendData = report.getSendData();

			// A fresh nonce and a timestamp in seconds for each post, on this worker's own copy of
			// the channel's signature, which the other workers also take.
			ingestSignature = new IngestSignature(ingestSignature.getAccessKeyId(), ingestSignature.getAccessKeySecret(), ingestSignature.getEndpoint());
			ingestSignature.setNonce("" + new Random().nextInt(Integer.MAX_VALUE));
			ingestSignature.setTimestamp(((calibratedTime.toDate(SystemClock.elapsedRealtime()).getTime()) / 1000) + "");
			ingestSignature.setChannelType(channelType);
			ingestSignature.setBody(sendData);
			sendNow(sendData, ingestSignature, channelType, calibratedTime);
		} catch (Exception e) {
			if (FunnyLog.isDebugEnabled()) {
				FunnyLog.info("WorkerSendRunnable -> getIngestSignature Error: " + e.getMessage());
			}
		}
	}

	private void sendNow(String sendData, IngestSignature ingestSignature, int channelType, CalibratedClock calibratedTime) {
		while (true) {
			try {
				// Cleared here and set again by resetRetryTime, which every exit path below calls.
				idle = false;

				if (FunnyLog.isDebugEnabled()) {
					FunnyLog.info("WorkerSendRunnable ->  now sendData: " + sendData);
				}

				ingestSignature.setBody(sendData);
				int responseCode = 0;
				try {
					// An exception leaves responseCode at 0, which counts as a non-5xx failure.
					responseCode = IngestClient.postIngest(ingestSignature, sendData);
				} catch (Exception e) {
				}

				if (FunnyLog.isDebugEnabled()) {
					FunnyLog.info("WorkerSendRunnable ->  response code: " + responseCode);
				}


				int uploadStatus = 0;
				if (responseCode == 200 || responseCode == 412) {
					uploadStatus = 2;
					if (FunnyLog.isDebugEnabled()) {
						FunnyLog.info("WorkerSendRunnable ->  send success");
					}
					resetRetryTime();
				} else if (responseCode >= 500 && responseCode <= 599) {
					resetRetryTime();
				} else {
					// Example with two 404s: the count goes from 0 to 1, the thread sleeps one
					// second and reposts, then the count goes from 1 to 2, is reset, and the
					// report is stored with status 0. A report is therefore posted at most twice.
					setRetryTime(getRetryTime() + 1);
					if (getRetryTime() >= 2) {
						resetRetryTime();
					} else {
						Thread.sleep(1000);
						continue;
					}
				}

				saveToDB(sendData, channelType, uploadStatus, calibratedTime);
				break;

			} catch (Throwable e) {
				// Any throw, including an interrupted sleep, resets the count, so the check below
				// ends the loop without storing the report.
				resetRetryTime();
				FunnyLog.error("WorkerSendRunnable ->  sendNow error: " + e.getMessage());
			}

			if (getRetryTime() == 0) {
				break;
			}
		}
	}

	private int getRetryTime() {
		try {
			Integer num = retryTimes.get();
			if (num == null) {
				retryTimes.set(Integer.valueOf(0));
				return 0;
			}
			return num.intValue();
		} catch (Exception e) {
			if (FunnyLog.isDebugEnabled()) {
				FunnyLog.error("WorkerSendRunnable ->  getRetryTime error: " + e.getMessage());
			}
			return 0;
		}
	}

	private void setRetryTime(int retryTime) {
		try {
			retryTimes.set(Integer.valueOf(retryTime));
		} catch (Exception e) {
			if (FunnyLog.isDebugEnabled()) {
				FunnyLog.error("WorkerSendRunnable ->  resetRetryTime error: " + e.getMessage());
			}
		}
	}

	private void resetRetryTime() {
		try {
			retryTimes.set(Integer.valueOf(0));
		} catch (Exception e) {
			if (FunnyLog.isDebugEnabled()) {
				FunnyLog.error("WorkerSendRunnable ->  resetRetryTime error: " + e.getMessage());
			}
		}
		idle = true;
	}

	private void saveToDB(String sendData, int channelType, int uploadStatus, CalibratedClock calibratedTime) {
		try {
			// The stored time is when the outcome is recorded, not when the event was reported.
			Date date = calibratedTime.toDate(SystemClock.elapsedRealtime());
			EventDataManager.getInstance().saveEventData(sendData, date.getTime(), channelType, uploadStatus);
		} catch (Exception e) {
			if (FunnyLog.isDebugEnabled()) {
				FunnyLog.error("WorkerSendRunnable ->  saveObjToDB error: " + e.getMessage());
			}
		}
	}


	@Override
	public void run() {
		while (true) {
			// idle is true whenever takeAndSend returns, so the loop waits in take() rather
			// than spinning.
			if (idle) {
				takeAndSend();
			}
		}
	}
}
