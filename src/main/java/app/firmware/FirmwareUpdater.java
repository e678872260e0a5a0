/*
 * Base class for firmware uploads to a connected device; create picks the concrete uploader, and
 * each subclass performs the transfer in runUpdate. Maintenance-mode on and off requests are
 * queued as transmission bundles, and each reply is turned into a StatusCode and passed to an
 * overridable response hook. UI updates are posted to the Activity's UI thread, so context must be
 * an Activity. openFirmwareFile sets fileSize and inputStream; setChunkSize derives packetCount
 * from fileSize, so it must come after opening, and reportProgress relies on markStartTime and
 * startProgress having run first.
 */
package app.firmware;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.ble.DeviceCommand;
import app.ble.DeviceManager;
import app.ble.GattClient;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public abstract class FirmwareUpdater
{
	private static final String logTag = "a0";

	DataListener listener;
	DeviceManager connection;
	private DeviceCallback ui;
	Context context;
	DeviceCommand.FileType mode = DeviceCommand.FileType.None;
	byte flags = 0;

	InputStream inputStream;
	/**
	 * reportProgress treats this as the number of chunks sent so far and needs it above one before
	 * it reports anything.
	 */
	int chunkCount;
	private int totalChunks;
	private long startTime;
	String lastMessage = null;

	// File upload support
	private int packetCount;
	private long fileSize;
	private boolean maintenanceMode;
	private FirmwareBundle firmware;
	int retryCount;
	int chunkIndex;

	FirmwareUpdater(Context context, DeviceCallback ui, DeviceManager deviceInterface, DataListener listener)
	{
		this.context = context;
		this.ui = ui;
		this.connection = deviceInterface;
		this.listener = listener;
	}

	public abstract void runUpdate();

	boolean isMaintenanceMode()
	{
		return maintenanceMode;
	}

	void setMaintenanceMode(boolean maintenanceMode)
	{
		this.maintenanceMode = maintenanceMode;
	}

	FirmwareBundle getFirmware()
	{
		return firmware;
	}

	long getFileSize()
	{
		return fileSize;
	}

	int getPacketCount()
	{
		return packetCount;
	}

	public void enableMaintenanceMode()
	{
		this.maintenanceMode = true;
	}

	// Callbacks for the maintenance mode requests
	private void onMaintenanceResult(ArrayList data)
	{
		onMaintenanceModeResponse(connection.getSetMaintenanceModeResult(data));
	}

	private void onClearResult(ArrayList data)
	{
		onClearMaintenanceResponse(connection.getSetMaintenanceModeResult(data));
	}

	void clearMaintenanceMode()
	{
		Log.d(logTag, "clearMaintenanceMode()");
		// One transmission asks the target device to leave maintenance mode; the reply is routed
		// through onClearResult to onClearMaintenanceResponse.
		TransmissionBundle bundle = new TransmissionBundle()
				.addTransmission(connection.requestSetMaintenanceMode(connection.getTargetDevice(), false))
				.setListener(this::onClearResult);
		connection.enqueueBundle(bundle);
	}

	void onClearMaintenanceResponse(StatusCode result)
	{
		Log.d(logTag, "clearMaintenanceModeResponse(" + result.name() + ")");
	}

	void enterMaintenanceMode()
	{
		Log.d(logTag, "gotoMaintenanceMode()");
		TransmissionBundle bundle = new TransmissionBundle()
				.addTransmission(connection.requestSetMaintenanceMode(connection.getTargetDevice(), true))
				.setListener(this::onMaintenanceResult);
		connection.enqueueBundle(bundle);
	}

	void onMaintenanceModeResponse(StatusCode result)
	{
		Log.d(logTag, "maintenanceModeResponse(" + result.name() + ")");
		postStatus("Preparing to upload.. ");
	}

	void postProgress(final String message, final int progress)
	{
		((Activity) context).runOnUiThread(() -> showStatus(progress, message));
	}

	void postDialog(final String message, final String title)
	{
		((Activity) context).runOnUiThread(() -> showDialog(title, message));
	}

	void postMessage(final String message)
	{
		((Activity) context).runOnUiThread(() -> showMessage(message));
	}

	void startProgress(int maxCount)
	{
		// Stored before the UI-thread post so resetProgress reads the new maximum when it runs.
		this.totalChunks = maxCount;
		((Activity) context).runOnUiThread(this::resetProgress);
	}

	void postStatus(final String message)
	{
		((Activity) context).runOnUiThread(() -> setStatus(message));
	}

	void markStartTime()
	{
		startTime = System.currentTimeMillis();
	}

	public void setChunkSize(int chunksize)
	{
		// Rounds up so a short final chunk still counts, e.g. fileSize 1000 with chunksize 256
		// gives 3.9, so 4 packets; an empty file gives 0.
		this.packetCount = (int) Math.ceil((double) getFileSize() / chunksize);
	}

	public void setFirmware(final FirmwareBundle file)
	{
		firmware = file;
	}

	public void setFirmwareWithFlag(final FirmwareBundle file, byte flag)
	{
		firmware = file;
	}

	public void setFirmwareWithMode(final FirmwareBundle file, final DeviceCommand.FileType fileType, byte flagBits)
	{
		firmware = file;
		// mode and flags are set only by this setter; otherwise they keep FileType.None and 0.
		mode = fileType;
		flags = flagBits;
	}

	private void showStatus(int progress, String message)
	{
		ui.onProgress3(progress);
		ui.onText(message);
	}

	private void showDialog(String message, String buttonLabel)
	{
		ui.onText(message);
		ui.onProgress3(0);
		ui.onMessage(buttonLabel);
		ui.onStateChanged(true, true, true);
	}

	private void showMessage(String buttonLabel)
	{
		ui.onProgress3(0);
		ui.onMessage(buttonLabel);
		ui.onStateChanged(false, true, false);
	}

	private void resetProgress()
	{
		ui.onSelected(totalChunks);
		ui.onProgress3(0); // reset to zero
	}

	private void setStatus(String message)
	{
		ui.onText(message);
	}

	public static FirmwareUpdater create(Context context, DeviceCallback ui, DeviceManager deviceInterface, DataListener listener)
	{
		FirmwareUpdater updater = null;
		// A null deviceInterface makes create return null, so callers must check the result.
		if (deviceInterface != null)
		{
			// MldpUploader is used only for a BLE GattClient whose model is iNav; every other
			// connection gets FileUploadTask.
			if (deviceInterface.getConnectionType() == DeviceManager.ConnectionType.BLE
					&& deviceInterface instanceof GattClient
					&& deviceInterface.getDeviceModel() == DeviceManager.DeviceModel.iNav)
			{
				updater = new MldpUploader(context, ui, deviceInterface, listener);
			}
			else
			{
				updater = new FileUploadTask(context, ui, deviceInterface, listener);
			}
		}
		return updater;
	}

	void reportProgress(int currentCount)
	{
		// Upload speed indicator
		if (chunkCount > 1)
		{
			long elapsed = System.currentTimeMillis() - startTime;
			// E.g. elapsed 9000 ms after chunkCount 4 gives 3000 ms per chunk; with packetCount
			// 10, remainFloat is 3000 * 5 = 15000 ms.
			double interval = (double) elapsed / (this.chunkCount - 1);
			double remainFloat = interval * (packetCount - this.chunkCount - 1);

			// Percentage of totalChunks, e.g. currentCount 25 of 200 gives 12.5.
			double progress = (currentCount / (double) totalChunks) * 100;
			// Milliseconds are split into whole minutes and leftover seconds for each %d:%02d
			// field, e.g. 125000 ms prints as 2:05.
			int hours = (int) (elapsed / 1000 / 60);
			int minutes = (int) (elapsed / 1000 % 60);
			int remainHours = (int) (remainFloat / 1000 / 60);
			int remainMinutes = (int) (remainFloat / 1000 % 60);
			String message = String.format(Locale.US, "Elapsed: %d:%02d | Remain: %d:%02d | %.1f%%", hours, minutes, remainHours, remainMinutes, progress);

			Log.d(logTag, "Progress: " + currentCount + "/" + (double) totalChunks + " = " + progress);
			// The raw count is passed as the progress value, matching the maximum that
			// resetProgress gave to onSelected.
			postProgress(message, currentCount);
		}
	}

	boolean openFirmwareFile()
	{
		// Only CCU and PBS firmware files get the first-byte check; other types are opened without
		// it.
		if (firmware.getType() == FirmwareBundle.FileType.FirmwareCCU ||
				firmware.getType() == FirmwareBundle.FileType.FirmwarePBS)
		{
			try
			{
				this.fileSize = firmware.getFile().length();
				inputStream = new FileInputStream(firmware.getFile());

				// Check the first byte in the file.  It can only be 0xAA -- if not
				// then the firmware file is corrupt.
				byte[] bytes = new byte[1];
				// read returns -1 on an empty file, which falls through to the zero-length branch.
				if (inputStream.read(bytes, 0, bytes.length) > 0)
				{
					if (bytes[0] != (byte) 0xAA)
					{
						Log.d(logTag, String.format(Locale.US, "Firmware file is corrupt (first byte is 0x%02X", bytes[0]));
						inputStream.close();
						return false;
					}
				}
				else
				{
					Log.d(logTag, "Firmware file has zero length.");
					inputStream.close();
					return false;
				}

				// Reopen the stream so reading starts again at the first byte.
				inputStream.close();
				// The check consumed one byte, so a fresh stream lets the upload start at offset
				// zero.
				inputStream = new FileInputStream(firmware.getFile());

				return true;
			}
			catch (Exception e)
			{
				// Closes a stream that opened before the failure so the file handle is not held.
				if (inputStream != null) try { inputStream.close(); } catch (Exception ignored) { }
				e.printStackTrace();
				Log.d(logTag, "Exception occurred while attempting to open file: " + e.getMessage());
				return false;
			}
		}
		else
		{
			// For all other file types just open the stream.
			try
			{
				// getFirmware returns the same field that the branch above reads directly.
				this.fileSize = getFirmware().getFile().length();
				inputStream = new FileInputStream(getFirmware().getFile());
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.d(logTag, "Exception occurred while attempting to open file: " + e.getMessage());
				return false;
			}
		}
	}
}
