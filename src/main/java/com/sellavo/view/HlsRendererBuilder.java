/*
 * Builds the video and audio renderers for an HLS stream in two steps. setDataSource must come
 * first, since it stores the URL and derives the content id that buildRenderers passes to a
 * one-shot playlist fetch. The fetch reports back through this object. onManifest wires one
 * bandwidth meter and one sample source into both renderers and hands them to the stored callback.
 * onManifestError passes the IOException to that same callback.
 */
package com.sellavo.view;

import android.media.MediaCodec;
import android.util.Log;

import com.sellavo.MediaCodecAudioTrackRenderer;
import com.sellavo.MediaCodecVideoTrackRenderer;
import com.sellavo.TrackRenderer;
import com.sellavo.hls.HlsChunkSource;
import com.sellavo.hls.HlsPlaylist;
import com.sellavo.hls.HlsPlaylistParser;
import com.sellavo.hls.HlsSampleSource;
import com.sellavo.metadata.Id3Parser;
import com.sellavo.metadata.MetadataTrackRenderer;
import com.sellavo.upstream.DataSource;
import com.sellavo.upstream.DefaultBandwidthMeter;
import com.sellavo.upstream.UriDataSource;
import com.sellavo.util.ManifestFetcher;

import java.io.IOException;
import java.util.Locale;

/**
 * A
 * {@link MiGuPlayerDemo.RendererBuilder}
 * for HLS.
 */
public class HlsRendererBuilder implements MiGuPlayerDemo.RendererBuilder,
		ManifestFetcher.ManifestCallback<HlsPlaylist> {

	  private static final String TAG = "HlsRendererBuilder";
	
	  /**
	   * Key for the playlist fetch; lower-casing with Locale.US keeps it the same whatever the
	   * device locale.
	   */
	  private String contentId;
	  private String url;
	  private String userAgent;

	  
	  /**
	   * Both are kept from buildRenderers because the build finishes later in the manifest
	   * callbacks, which need the player's handler and the callback to report to.
	   */
	  private MiGuPlayerDemo player;
	  private MiGuPlayerDemo.RendererBuilderCallback callback;
	  
	  public HlsRendererBuilder(String userAgent) {
	    this.userAgent = userAgent;
	  }
	
	  @Override
	  public void setDataSource(String url) {
		this.url = url;
		this.contentId = this.url.toLowerCase(Locale.US).replace("\\s", "");  
	  }
	  
	  @Override
	  public void buildRenderers(MiGuPlayerDemo player, MiGuPlayerDemo.RendererBuilderCallback callback) {
	    this.player = player;
	    this.callback = callback;
	    
	    HlsPlaylistParser parser = new HlsPlaylistParser();
	    ManifestFetcher<HlsPlaylist> playlistFetcher = new ManifestFetcher<HlsPlaylist>(
	            parser, contentId, url, userAgent);
	    
	    // The fetch gets the player's main-thread looper and this builder as its callback, so
	    // onManifest or onManifestError is where the build continues.
	    playlistFetcher.singleLoad(player.getMainHandler().getLooper(), this);
	  }
	  
	  @Override
	  public void onManifestError(String contentId, IOException e) {
		  callback.onRenderersError(e);
	  }

	  @Override
	  public void onManifest(String contentId, HlsPlaylist manifest) {
		  Log.d(TAG, "devuser onManifest() contentId = " + contentId);
		  
		  // One meter instance is shared by the data source and the chunk source, and the one
		  // sample source below feeds both the video and the audio renderer.
		  DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
		  DataSource dataSource = new UriDataSource(userAgent, bandwidthMeter);
		  HlsChunkSource chunkSource = new HlsChunkSource(dataSource, url, manifest,
	              bandwidthMeter, null, 1);
		  HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, true, 3);
		  MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource,
              MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 2000, player.getMainHandler(), player, 50);
		  MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource);
		  // the metadata renderer is created but not handed to the player
		  new MetadataTrackRenderer<>(
	                sampleSource, new Id3Parser(), player.getId3MetadataRenderer(),
	                player.getMainHandler().getLooper());
		  
		  // Slot 0 holds video and slot 1 audio; the two nulls leave the callback's other
		  // arguments unset.
		  TrackRenderer[] renderers = new TrackRenderer[2];
		  renderers[0] = videoRenderer;
		  renderers[1] = audioRenderer;
		  callback.onRenderers(null, null, renderers);
	  }
	  
}
