/*
 * Empty subclass of VideoItem that adds no fields, so it parcels exactly like VideoItem.
 */
package com.wellalor.football.objects;

public class RecordingItem extends VideoItem {
}
