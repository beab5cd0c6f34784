/*
 * Plain record of one queued download: source, name, local path, version and declared size.
 */
package com.evtalix.h5qp.gtea.net;

public final class DownLoadTask {
	String url;
	String name;
	String locfile;
	String ver;
	int size;
}
