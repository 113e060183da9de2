package com.wellatix.lagu.anak.TK;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The host's state for the track info tests of the audio screens: tagged assets, a status page. */
final class TrackSteps {
    private TrackSteps() {
    }

    /** Gives a shipped asset file these tags, as the device's metadata retriever reads them. */
    static void tagAsset(Host host, String asset, String artist, String album, String year) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String source;
        try (AssetFileDescriptor file = host.app.getAssets().openFd(asset)) {
            source = "asset@" + file.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private static final AtomicInteger pageRequests = new AtomicInteger();

    /** A server on this machine whose /7.html answers with page; the stream uri is its /stream. */
    static HttpServer statusPage(String page) throws IOException {
        pageRequests.set(0);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** How often the status page was asked for since statusPage made it. */
    static int requests(HttpServer server) {
        return pageRequests.get();
    }

    static String stream(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }
}
