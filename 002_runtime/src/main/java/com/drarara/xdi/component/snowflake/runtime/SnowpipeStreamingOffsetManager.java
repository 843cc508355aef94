/*
 * Tracks the offset of the row being sent on a Snowpipe Streaming channel and compares it with the
 * channel's latest committed offset token. The current offset is set first through
 * setCurrentOffset, which also derives its token string. The committed token is read from the
 * channel at construction and again on refreshLatestCommittedOffsetToken. Both boolean checks
 * share compareOffsets, which parses the committed token back into the current offset's type
 * before comparing.
 */
package com.drarara.xdi.component.snowflake.runtime;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import net.snowflake.ingest.streaming.SnowflakeStreamingIngestChannel;

public class SnowpipeStreamingOffsetManager {

	/**
	 * Holds a LocalDateTime converted from a Timestamp, or else the raw value given;
	 * compareOffsets handles only LocalDateTime, Integer, Long and String.
	 */
	private Object currentOffset;
	private String latestCommittedOffsetToken;
	private String currentOffsetToken;
	/**
	 * Nine fractional digits let the token parse back in compareOffsets without losing Timestamp
	 * nanoseconds, so 1.5 seconds is written as 01.500000000.
	 */
	final DateTimeFormatter localDatetimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS");
	private SnowflakeStreamingIngestChannel channel;

	public SnowpipeStreamingOffsetManager(SnowflakeStreamingIngestChannel channel) {
		this.channel = channel;
		// Read once here, so later commits are seen only after refreshLatestCommittedOffsetToken
		// is called.
		this.latestCommittedOffsetToken = this.channel.getLatestCommittedOffsetToken();
	}

	public void setCurrentOffset(Object currentOffset) {
		if (currentOffset instanceof Timestamp) {
			Timestamp castedCurrentOffset = (Timestamp) currentOffset;
			// Conversion uses the JVM default zone, so tokens are only comparable between runs
			// that use the same zone.
			this.currentOffset = castedCurrentOffset.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
			this.currentOffsetToken = ((LocalDateTime)this.currentOffset).format(localDatetimeFormat);
		} else {
			this.currentOffset = currentOffset;
			this.currentOffsetToken = currentOffset.toString();
		}
	}

	public void setLatestCommittedOffsetToken(String latestCommittedOffsetToken) {
		this.latestCommittedOffsetToken = latestCommittedOffsetToken;
	}

	public String getCurrentOffsetToken() {
		return this.currentOffsetToken;
	}

	/**
	 * True when the current offset lies beyond the committed one, or when nothing is committed
	 * yet; a Long offset of 42 against token "40" compares to 1, so true, while against "42" it
	 * gives 0, so false.
	 */
	public boolean isLatestComittedOffsetReached() throws EngineExceptionI {
		if (this.compareOffsets() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * True only on an exact match, so an offset below the committed token gives neither this nor
	 * isLatestComittedOffsetReached.
	 */
	public boolean isCurrentOffsetComitted() throws EngineExceptionI {
		if (this.compareOffsets() == 0) {
			return true;
		}
		return false;
	}

	private int compareOffsets() throws EngineExceptionI {
		// A null or empty token counts as nothing committed, so every offset is treated as new.
		if (this.latestCommittedOffsetToken == null || this.latestCommittedOffsetToken.equals("")) {
			return 1;
		} else {
			try {
				if (this.currentOffset instanceof LocalDateTime) {
					LocalDateTime localDateTimeCurrentOffset = (LocalDateTime) this.currentOffset;
					LocalDateTime latestComittedOffset = LocalDateTime.parse(this.latestCommittedOffsetToken, localDatetimeFormat);
					return localDateTimeCurrentOffset.compareTo(latestComittedOffset);
				} else if (this.currentOffset instanceof Integer) {
					Integer integerCurrentOffset = (Integer) this.currentOffset;
					Integer latestComittedOffset = Integer.valueOf(this.latestCommittedOffsetToken);
					return integerCurrentOffset.compareTo(latestComittedOffset);
				} else if (this.currentOffset instanceof Long) {
					Long longCurrentOffset = (Long) this.currentOffset;
					Long latestComittedOffset = Long.valueOf(this.latestCommittedOffsetToken);
					return longCurrentOffset.compareTo(latestComittedOffset);
				} else if (this.currentOffset instanceof String) {
					String stringCurrentOffset = (String) this.currentOffset;
					String latestComittedOffset = this.latestCommittedOffsetToken;
					// Strings compare lexicographically, so "9" sorts after "10".
					return stringCurrentOffset.compareTo(latestComittedOffset);
				}
			} catch (Exception e) {
				// Parse failures, such as token "abc" against an Integer offset, are wrapped here.
				throw new EngineExceptionI(Messages.getString("SnowpipeStreamingOffsetManager.1"), e);
			}
		}
		// Reached when currentOffset is still null because setCurrentOffset was not called, or
		// when it has an unsupported type such as Double.
		throw new EngineExceptionI(Messages.getString("SnowpipeStreamingOffsetManager.0"));
	}

	public void refreshLatestCommittedOffsetToken() {
		this.latestCommittedOffsetToken = channel.getLatestCommittedOffsetToken();
	}

	public String getLatestCommittedOffsetToken() {
		return this.latestCommittedOffsetToken;
	}
}
