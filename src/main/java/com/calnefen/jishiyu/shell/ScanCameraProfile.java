/*
 * Builds a JSON description of the device cameras for scanning: each camera's id, list index, rear
 * facing, infrared filter, sensor size and focal lengths, plus a chosen primary camera. The
 * primary is first picked from the hardware data. It may then be replaced by an entry in the
 * bundled scan-camera-overrides.json that matches this exact device. Without camera permission, or
 * if any step throws, the result is "{}".
 */
package com.calnefen.jishiyu.shell;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.util.SizeF;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScanCameraProfile {
    static String read(Context context) {
        try {
            if (context.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) return "{}";
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] ids = manager.getCameraIdList();
            JSONArray cameras = new JSONArray();
            String primary = null;
            int primaryIndex = -1;
            for (int i = 0; i < ids.length; i++) {
                String id = ids[i];
                CameraCharacteristics c = manager.getCameraCharacteristics(id);
                Integer lens = c.get(CameraCharacteristics.LENS_FACING);
                // A missing facing value counts as not rear facing, and a missing colour filter
                // value below counts as not infrared.
                boolean back = lens != null && lens == CameraCharacteristics.LENS_FACING_BACK;
                Integer colour = c.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
                boolean infrared = colour != null && colour == CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_NIR;
                JSONObject item = new JSONObject()
                        .put("id", id)
                        .put("index", i)
                        .put("back", back)
                        .put("infrared", infrared);
                SizeF physical = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                if (physical != null) item.put("sensorWidthMm", physical.getWidth())
                        .put("sensorHeightMm", physical.getHeight());
                float[] focal = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                JSONArray values = new JSONArray();
                if (focal != null) for (float value : focal) values.put(value);
                item.put("focalLengthsMm", values);
                cameras.put(item);
                // The primary camera is the rear, non-infrared camera with the lowest numeric id.
                if (back && !infrared && id.matches("[0-9]+")
                        && (primary == null || new BigInteger(id).compareTo(new BigInteger(primary)) < 0)) {
                    primary = id;
                    primaryIndex = i;
                }
            }
            String source = "android-primary-rear";
            // The asset is required: if it is missing or is not a JSON array, the exception
            // reaches the outer catch. The whole method then returns "{}", not just a profile
            // without overrides.
            try (InputStream input = context.getAssets().open("scan-camera-overrides.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) break;
                    out.write(buffer, 0, read);
                }
                JSONArray overrides = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
                for (int i = 0; i < overrides.length(); i++) {
                    JSONObject o = overrides.getJSONObject(i);
                    // An entry applies only when manufacturer, model and fingerprint all equal
                    // this build's values exactly and its evidence text is not blank.
                    if (!Build.MANUFACTURER.equals(o.optString("manufacturer"))
                            || !Build.MODEL.equals(o.optString("model"))
                            || !Build.FINGERPRINT.equals(o.optString("fingerprint"))
                            || o.optString("evidence").trim().isEmpty()) continue;
                    for (int j = 0; j < cameras.length(); j++) {
                        JSONObject c = cameras.getJSONObject(j);
                        // The override only takes a listed rear, non-infrared camera, so an
                        // unknown primaryCameraId leaves the earlier choice and source unchanged.
                        // When several entries match, the last valid one wins.
                        if (c.getBoolean("back") && !c.getBoolean("infrared")
                                && c.getString("id").equals(o.optString("primaryCameraId"))) {
                            primary = c.getString("id");
                            primaryIndex = c.getInt("index");
                            source = "verified-device-override";
                        }
                    }
                }
            }
            JSONObject result = new JSONObject()
                    .put("schema", 1)
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("fingerprint", Build.FINGERPRINT)
                    .put("cameras", cameras)
                    .put("source", source);
            // primaryCameraId and primaryCameraIndex appear only when a primary was found. The
            // index is the camera's position in getCameraIdList order, not its id.
            if (primary != null) result.put("primaryCameraId", primary)
                    .put("primaryCameraIndex", primaryIndex);
            return result.toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }
}
