package com.norvevel.englishoral.v3.util;

/** Loads the mall's data and files from the server. */
public class OnlineLoader {
}
