// Stand-in for the Baidu update service's "already downloaded" release; never produced here.
package com.baidu.autoupdatesdk;

public class AppUpdateInfoForInstall {
}
