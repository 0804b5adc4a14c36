/*
 * Wraps one HTTP helper, request, around the server's endpoints. Listing, deleting and renaming
 * works return the raw response body. uploadImages uploads the images one by one and then makes a
 * create call. Each call opens and closes its own connection, so the object keeps no state between
 * calls beyond its listener and Gson. The upload reports progress and outcome through the
 * listener, not through return values or exceptions.
 */
package com.syravia.xshare.network;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syravia.app.AppConfig;
import com.syravia.xshare.model.Image;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;

/**
 * Blocking calls to the picstudio API under AppConfig.API_SERVER; callers run them off the UI thread.
 */
public class Api {

	/**
	 * The callbacks run on the thread that called uploadImages; the index passed to onUploading
	 * starts at zero.
	 */
	public interface ApiListener {
		void onFinished(String projectJson);

		void onFailure();

		void onUploading(int index, int total, String fileName);
	}

	private final ApiListener mListener;
	private final Gson mGson = new Gson();

	public Api(ApiListener listener) {
		mListener = listener;
	}

	public String getGalleryList(int userId, int start, int limit) throws IOException {
		// The numbers are appended as they are; for example, user 7, start 20, limit 10 gives
		// ?user_id=7&start=20&limit=10.
		return request("GET", "/projects?user_id=" + userId + "&start=" + start + "&limit=" + limit, null, null);
	}

	public String deleteGallery(String projectId) throws IOException {
		return request("POST", "/project/delete?project_id=" + encode(projectId), null, null);
	}

	public String updateTitle(String title, String projectHashId) throws IOException {
		return request("POST", "/project/title?project_hash_id=" + encode(projectHashId) + "&title=" + encode(title), null, null);
	}

	/**
	 * Uploads each image's file, then creates the work from the stored names; the result goes to
	 * the listener. The second argument is unused (its only caller passes null).
	 */
	public void uploadImages(List<Image> images, String second) {
		try {
			JsonArray pages = new JsonArray();
			for (int i = 0; i < images.size(); i++) {
				Image image = images.get(i);
				File file = new File(image.getPath());
				String body = request("POST", "/upload?name=" + encode(file.getName()), file, "application/octet-stream");
				// The upload reply must be a JSON object with a string file_name; anything else
				// throws and ends the whole upload in onFailure.
				String storedName = mGson.fromJson(body, JsonObject.class).get("file_name").getAsString();
				JsonObject page = new JsonObject();
				page.addProperty("file_name", storedName);
				page.addProperty("width", image.getWidth());
				page.addProperty("height", image.getHeight());
				page.addProperty("page", image.getPage());
				pages.add(page);
				// Called after each file; for three images that is 0, 1 and 2 of 3.
				if (mListener != null)
					mListener.onUploading(i, images.size(), storedName);
			}
			JsonObject work = new JsonObject();
			work.add("images", pages);
			String project = request("POST", "/project/create", work.toString(), "application/json; charset=utf-8");
			if (mListener != null)
				mListener.onFinished(project);
		} catch (Exception e) {
			// Any failure, whether network, HTTP status or JSON, lands here, and onFinished is
			// then not called.
			Log.e("Api", "upload error", e);
			if (mListener != null)
				mListener.onFailure();
		}
	}

	/**
	 * body is a File (sent as is), a String (UTF-8) or null; a status of 400 or above throws.
	 */
	private String request(String method, String path, Object body, String contentType) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(AppConfig.API_SERVER + path).openConnection();
		try {
			conn.setRequestMethod(method);
			// Allows 10 s to connect and 20 s for each read; a timeout surfaces as an IOException.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (body != null) {
				// Only calls that carry a body write one, and that stream is closed before the
				// response is read.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				try (OutputStream out = conn.getOutputStream()) {
					// Any body that is not a File is cast to String.
					if (body instanceof File)
						Files.copy(((File) body).toPath(), out);
					else
						out.write(((String) body).getBytes("UTF-8"));
				}
			}
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), "UTF-8");
			}
		} finally {
			// Disconnects in every case, also after a failed read.
			conn.disconnect();
		}
	}

	private static String encode(String value) throws IOException {
		// null becomes an empty value; form encoding turns spaces into +, so "my work" becomes
		// my+work.
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
