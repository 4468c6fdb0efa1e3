/*
 * Asks the projects server for an event's current manifest version and passes the raw reply body
 * to the handler given at construction.
 */
package com.norbera.common;

import com.norbera.ahaent.R;
import com.norbera.epbaseinfo.EPBaseInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Requests to the projects server; each answers the handler on the calling thread.
 */
public class ProjectsAPI {

    public interface ProjectsAPIResponseHandler {
        void projectsApiResponse(boolean success, String result, String errorMessage);
    }

    private final ProjectsAPIResponseHandler mHandler;

    public ProjectsAPI(ProjectsAPIResponseHandler handler) {
        mHandler = handler;
    }

    /**
     * Answers a JSON array of the event's data_version, query_rate and app_version.
     */
    public void getManifestVersion(String confid) {
        String result;
        try {
            // Both query values are URL-encoded as UTF-8. The server base comes from the
            // projects_server string resource.
            URL url = new URL(App.getContext().getString(R.string.projects_server) + "/manifest_version?confid="
                    + URLEncoder.encode(confid, "UTF-8") + "&auth_id=" + URLEncoder.encode(EPBaseInfo.getAppAuthId(), "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Blocks the calling thread on network I/O. An error status from the server makes
            // getInputStream throw, and that is reported as a failure.
            try (InputStream in = connection.getInputStream()) {
                result = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            mHandler.projectsApiResponse(false, null, e.toString());
            return;
        }
        // On success the result is the body as text, unparsed, with a null error message. On
        // failure the result is null.
        mHandler.projectsApiResponse(true, result, null);
    }
}
