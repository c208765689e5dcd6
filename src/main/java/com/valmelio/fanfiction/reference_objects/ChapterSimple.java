package com.valmelio.fanfiction.reference_objects;

/**
 * A chapter entry of a story's table of contents, kept as it is in the database.
 */
public class ChapterSimple {
}
