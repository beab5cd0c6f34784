package com.fendezo.net;

/**
 * Holds one queued download; the fields are filled by DownLoadQue.AddTask.
 */
final public class DownLoadTask
{
	String url;//下载路径
	String name;//自定义名字，如TEMP_FILES/svrlist.xml
	String locfile;//本地文件路径
	String ver;//md5用于校验
	int size;//文件大小
}
