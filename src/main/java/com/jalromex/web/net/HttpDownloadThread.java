/*
 * Downloads one file over HTTP on a daemon thread, resuming from a byte offset kept through
 * DownloadDao and reporting progress and results to a Handler. The constructor looks up a stored
 * task for the package and, only when its url matches, restores the counters and status. run()
 * loops: it waits while PAUSED, sleeps 3 s after each failed or finished attempt, and after more
 * than three failures polls the network in a system-paused state. Each request asks with a RANGE
 * header for the bytes still missing and writes them into the file at their offset. Status is read
 * and changed under this object's monitor; the loop ends on completion, cancel, a hard HTTP error
 * or a timed-out system pause.
 */
package com.jalromex.web.net;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.jalromex.web.download.DownloadDao;
import com.jalromex.web.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Each instance handles a single url; progress lives in completed and total, counted in bytes.
 */
public final class HttpDownloadThread extends Thread{

	private final String tag="HttpDownloadThread";	
	private Handler handler=null;
	private String url=null;
	private  String savePath=null;
	private int responseCode=0;
	private String error=null;
	private boolean installAfterDownload=false;
	private  String packageName;
	private String appName;
	private String iconUrl;
	private int total;
	private int completed;
	
	/**
	 * Static, so every instance shares it and each constructor call replaces it;
	 * isNetworkAvailable and the install step read it.
	 */
	private static Context appContext=null;
	private DownloadDao store=null;
	private String netType=null;
	
	/**
	 * Starts as NONE; run turns NONE or PAUSED into RUNNING before the loop.
	 */
	private  DownloadStatus status= DownloadStatus.DOWNLOAD_STATUS_NONE;

	public HttpDownloadThread()
	{
		super();
	}
	public HttpDownloadThread(Context ctx,String url,String path,String pkgname,String appname,String icon,Handler notify)
	{
		super();
		appContext=ctx;		
		this.savePath=path;
		this.url=url;
		this.handler=notify;//这个是回掉线程的消息句柄
		this.iconUrl=icon;
		this.packageName=pkgname;
		this.appName=appname;
		this.store=new DownloadDao(appContext);
		// As a daemon the thread does not keep the process alive once other threads end.
		this.setDaemon(true);
		try
		{
			Bundle info=store.queryByPackage(pkgname);//要查询一下以前是否有未完成的下载任务 
			if( info!=null )
			{
				// A stored task for another url is ignored, so the fields keep the passed values
				// and completed and total stay 0.
				if( info.getString("url")!=null )
				{
					if( info.getString("url").equals(url) )
					{
						this.url=info.getString("url");
						this.iconUrl=info.getString("icon");
						this.packageName=info.getString("package_name");
						this.appName=info.getString("app_name");
						this.completed=info.getInt("completed");
						this.total=info.getInt("total");
						// Maps the stored status code; any other code leaves NONE. Example: stored
						// 1 gives PAUSED, run turns it into RUNNING and the request resumes with a
						// RANGE starting at the stored completed.
						switch( info.getInt("status") )
						{
					
							case 0:
								status= DownloadStatus.DOWNLOAD_STATUS_INSTALL;
								break;
							case 1:
								status= DownloadStatus.DOWNLOAD_STATUS_PAUSED;
								break;
							case 2:
								status= DownloadStatus.DOWNLOAD_STATUS_COMPLETED;
								break;
							case 3:
								status= DownloadStatus.DOWNLOAD_STATUS_UNINSTALL;
								break;
						}
					}
				}				
			}
		}
		catch(Exception e)
		{
			
		}
	}
	/**
	 * Replaces the context shared by all instances.
	 */
	public static void setAppContext(Context context)
	{
		appContext=context;	
	}
	/**
	 * Synchronized so progress and result messages are sent one at a time; with no handler the
	 * message is dropped.
	 */
	private synchronized void sendToHandler(Message msg)
	{
		if( handler!=null )
			handler.sendMessage(msg);
	}
	/**
	 * True for CONNECTED or CONNECTING. With no active network getActiveNetworkInfo returns null,
	 * getType throws, and the catch gives false.
	 */
	private static boolean isNetworkAvailable()
	{
		//state:CONNECTED,CONNECTING,DISCONNECTING,DISCONNECTED,SUSPENDED,UNKNOWN;  	  
		ConnectivityManager connectivityManager=( ConnectivityManager ) appContext.getSystemService( Context.CONNECTIVITY_SERVICE );  	  
    
		try
		{
			NetworkInfo netinfo=connectivityManager.getActiveNetworkInfo();  
			int iNetType=netinfo.getType();
			NetworkInfo.State state=connectivityManager.getNetworkInfo(iNetType).getState();
			  
			Utils.trace();
		   	if( state.name().equals(NetworkInfo.State.CONNECTED.name()) )
		   		return true;   
		   	if( state.name().equals(NetworkInfo.State.CONNECTING.name()) )
				  return true;
		   	else
		   		return false;
	   }
	   catch(Exception e)
	   {
		   	return false;
	   	}
	}
	/**
	 * Read only after the download completes, to decide whether to start the installer.
	 */
	public void enableInstall()
	{
		this.installAfterDownload=true;
	}
	/**
	 * The value "cmwap" switches run to requests carrying an X-Online-Host header and ranges of at
	 * most 128 KB.
	 */
	public void setNetType(String netType)
	{
		this.netType=netType;
	} 
	/**
	 * Closes the store only if run's finally has not already done so.
	 */
	@Override
	protected final void finalize() throws Throwable 
	{
		if( store!=null )
		{
			store.close();
			store=null;
		}
		super.finalize();
	}
	@Override
	public final void run()
	{
		// A null url ends the thread at once without any message.
		if(this.url==null)
			return;
		else if(!url.startsWith("http://") && !url.startsWith("https://")) 
			url="http://"+url;
		String filename=this.savePath+"/"+url.substring(this.url.lastIndexOf('/'));
		Utils.trace();
		
		byte[] buf=new byte[1024*16];
		int bufSize=0;
		// retry counts failed attempts, and successful passes too, since each pass adds one;
		// secondsToLive counts 3-second network polls, not seconds.
		int retry=0;
		int secondsToLive=0;
        try 
        {
        	/*切换到运行状态*/
        	synchronized(this)
    		{
        		// Other restored states are left alone; COMPLETED then fails the loop check at
        		// once, so only the completion messages and optional install run.
        		if( this.status== DownloadStatus.DOWNLOAD_STATUS_NONE || this.status== DownloadStatus.DOWNLOAD_STATUS_PAUSED )
        		{
        			this.status= DownloadStatus.DOWNLOAD_STATUS_RUNNING;//第一次进来的时候当作是"运行"; a task saved as paused resumes
        		}
    		}
        	String cmwapProxy="";
        	if( "cmwap".equals(this.netType) )
        	{
        		// The first element becomes the request URL, the second is sent as the
        		// X-Online-Host header.
        		String[] urlInfo=Utils.splitCmwapUrl(this.url);
        		this.url=urlInfo[0];
        		cmwapProxy=urlInfo[1];
        	}
            // Built once here; only a redirect replaces it.
            URL theURL = new URL(this.url);
			Utils.trace();
            download:
            while(true)
            {
            	if( this.status== DownloadStatus.DOWNLOAD_STATUS_RUNNING||this.status== DownloadStatus.DOWNLOAD_STATUS_SYSTEM_PAUSED||this.status== DownloadStatus.DOWNLOAD_STATUS_PAUSED)	
            	{ 
            		//ok,向下继续执行
            		synchronized (this) 
                    {
						// Blocks on this object's monitor while PAUSED; waking resets the failure
						// count.
						while(this.status== DownloadStatus.DOWNLOAD_STATUS_PAUSED)
						{	
							Utils.trace();
						    this.wait();
						 	Utils.trace();
						    retry=0;
						}
		            }
            	}
            	else
            	{
            		break;//如果状态变换到了结束状态，就退出
            	}
            	
            	//出错之后重试，超过三次就进入系统暂停状态，等待网络恢复
            	/*当出现了错误*/
            	if( retry>0 )
            	{
            		Utils.trace();
            		Thread.sleep(3000L);//休息3秒钟
            	}
                	
                /*当系统暂停在下载*/
            	if( retry>3 )
            	{
            		Utils.trace();
            		this.status= DownloadStatus.DOWNLOAD_STATUS_SYSTEM_PAUSED;
            		secondsToLive=0;//超过了三次就清零好了
            	}
            	while(this.status==DownloadStatus.DOWNLOAD_STATUS_SYSTEM_PAUSED)//是否到了系统暂停的时间，最多系统暂停30分钟的时间，否则也进入用户暂停的状态: the task is saved as paused and the thread ends
            	{
        			Thread.sleep(3000L);      			
        			secondsToLive++;
        			// 600 polls of 3 s each is 1800 s before giving up.
        			if( secondsToLive>600 )
        			{
        				Utils.trace();
        				this.status= DownloadStatus.DOWNLOAD_STATUS_PAUSED;
        				// Saving completed and total lets a later thread for the same url resume
        				// at that offset.
        				store.saveDownload(this.packageName,this.appName,this.iconUrl, url, completed, total, filename);
        				break download;//nothing wakes a paused thread: it ends, and the next start resumes the saved task
        			}
					// continue re-enters the polling loop because status is still SYSTEM_PAUSED.
					if( !isNetworkAvailable() )
					{
						Utils.trace();
						continue;//还是检测不到网络，那就继续到下个循环去等
					}
					else
					{
						//网络可达的时候，重试次数清零
						Utils.trace();
						this.status= DownloadStatus.DOWNLOAD_STATUS_RUNNING;
						retry=0;
						break;//如果这下网络可达就跳出去继续下载
					}      			
            	}
            	
            	// Only RUNNING issues a request; other states go back to the loop check.
            	if( this.status== DownloadStatus.DOWNLOAD_STATUS_RUNNING )
            	{		
        	        try
        	        {
	        	        	HttpURLConnection theConnection=(HttpURLConnection)theURL.openConnection();
	        	        	if( "cmwap".equals(this.netType) )
	        	        	{
								theConnection.setRequestProperty("X-Online-Host", cmwapProxy);
								Utils.trace();
								// Example: completed 0, total 300000 gives "bytes=0-131071";
								// setting retry also keeps the length probe below from discarding
								// this connection.
								if( completed+(1024*128-1) < total )//剩余超过128k时只请求128k
								{
									theConnection.setRequestProperty("RANGE", "bytes="+completed+"-"+(completed+1024*128-1));
									retry=2;
									Utils.trace();
								}
								else
								if( completed < total )//表示这是最后一次
								{
									theConnection.setRequestProperty("RANGE", "bytes="+completed+"-");//请求完成剩余的	
									retry=3;
									Utils.trace();
								}
	        	        		Utils.trace();
	        	        	}
	        	        	else
	        	        	{
	        	        		// Outside cmwap the whole remainder is asked for in one open-ended
	        	        		// range.
	        	        		if( completed>0 )
		        	        	{
		        	        		theConnection.setRequestProperty("RANGE", "bytes="+completed+"-");//请求完成剩余的	
									Utils.trace();        	        		
		        	        	}
	        	        	}
	        	        	theConnection.setRequestMethod("GET");
	        	        	theConnection.setDoOutput(false);
	        	        	theConnection.setDoInput(true);
	        	        	theConnection.setUseCaches(false);
							// With total unknown on cmwap, no range is set and retry is 0, so the
							// first connection only reads Content-Length, is dropped, and the loop
							// asks again.
							if( total<=0 )
							{		
								// Without Content-Length (chunked replies) total stays 0; a value
								// beyond int range throws and is counted as a failed attempt by
								// the outer catch.
								if( theConnection.getHeaderField("Content-Length") !=null )
									total=Integer.parseInt(theConnection.getHeaderField("Content-Length"));//有可能取不到content-length,因为有些应用采用的是Transfer-Encoding: chunked方式
								if( "cmwap".equals( this.netType ) )	
								{	
									if( retry>0 )
									{
										
									}
									else
									{
										retry++;
										theConnection.disconnect();
										continue;
									}
								}
							}
							Utils.trace();
							responseCode=theConnection.getResponseCode();
							
							if ( theConnection.getResponseCode()>= 200 && theConnection.getResponseCode() < 300 )
						    {
								InputStream in=theConnection.getInputStream();
								RandomAccessFile raf=new RandomAccessFile(filename,"rw");
								// Example: completed 50000 and a 206 reply seeks to byte 50000 and
								// writes on from there.
								if( completed>0 && responseCode==HttpURLConnection.HTTP_PARTIAL )
									raf.seek(completed);//指到我们需要下载的那个位置
								else
									completed=0;//the server sent the whole file: write it from the start
								// Start time for throttling progress messages.
								long delayTime=System.currentTimeMillis();

			                    try 
			                    {
			                    	while((bufSize=in.read(buf))>0) 
			                        {	                            
			                    		completed+=bufSize;
			                    		raf.write(buf,0,bufSize);
			                    		if(System.currentTimeMillis()-delayTime>1000)
			                    		{
			                    			delayTime=System.currentTimeMillis();
					            			//进度条刷新时候限制最多不超过1秒一个消息就可以了，超过1秒刷新一次可以让用户排除机器是不是死了
					                        {
					                            if(handler!=null)
					                            {
						                        	Utils.trace();
						                            Message msg=new Message();
						                            // Progress messages carry what -1 with package_name,
						                            // current and total.
						                            msg.what=-1;
						                            Bundle bundle=new Bundle();
						    						bundle.putString("package_name", packageName);         				
						    						bundle.putLong("current", completed);
						    						bundle.putLong("total", total);
						    						msg.setData(bundle);
						    						sendToHandler(msg);
					                            }
					                        }
			                    		}

			                            
			                    		// Checked after each buffer, so a pause or cancel stops
			                    		// reading after at most 16 KB more.
			                    		synchronized(this)
			                    		{
						                    if(this.status== DownloadStatus.DOWNLOAD_STATUS_PAUSED|| DownloadStatus.DOWNLOAD_STATUS_CANCELD== this.status)
						                    {
						                    	break;
						                    }
			                    		}
			                        }
			                    }
			                    catch(Exception eee)
			                    {
			                    	eee.toString();
			                    	Utils.trace();
			                    	throw eee;//a broken read is retried, not taken for the end
			                    }
			                    finally
			                    {
			                    	// Runs on every path, including the rethrow, which the outer
			                    	// catch then counts as a failure.
			                    	theConnection.disconnect();	
			                    	in.close();
			                    	raf.close();
								}
		        	       
			                    // Cancel drops the stored record and the partial file, resets the
			                    // counters and leaves the loop.
			                    if( DownloadStatus.DOWNLOAD_STATUS_CANCELD== this.status )//如果是cancel,要把数据库里面的数据也删掉哦//要break出外面去
			                    {
			                    	//删除文件//删除记录
			                    	Utils.trace();
			                    	store.deleteByPackage(this.packageName);
			                    	new File(filename).delete();
			                    	completed=0;
			                    	total=0;
			                    	break;//跳出大循环
			                    }
			                    // The saved progress lets a later thread resume; this thread then
			                    // waits at the loop top because status is PAUSED.
			                    if( this.status== DownloadStatus.DOWNLOAD_STATUS_PAUSED )
			                    {
			                    	store.saveDownload(this.packageName,this.appName,this.iconUrl, url, completed, total, filename);			                    
			                    }		                    
			                    
								// With total 0 (length never known) any finished read marks the
								// download complete.
								if( total <= completed ) //到末尾了
								{
									synchronized(this)
				            		{
					                 	this.status= DownloadStatus.DOWNLOAD_STATUS_COMPLETED;
				            		}
								}
						        // A successful pass counts too, so the next range or resume is
						        // requested after the 3-second sleep.
						        retry++;
		        	   	    }
						    else
						    {
						    	Utils.trace();	
						       
						    	// Each redirect uses up one retry; four in a row send the thread
						    	// into system pause.
						    	if( (theConnection.getResponseCode()+"").startsWith("3") )
						    	{
						    		//重定向一下
						    		if( theConnection.getHeaderField("Location")==null || theConnection.getHeaderField("Location").equals("") )
						    		{
						    			//损失重试一次的机会
						    			retry++;
						    			theConnection.disconnect();
						    			continue;
						    		}
						    		theURL=new URL(theConnection.getHeaderField("Location"));
					    			Utils.trace();
						    		retry++;
						    		theConnection.disconnect();
						    		continue;
						    	}
						    	// HttpURLConnection reports -1 when the reply is not valid HTTP;
						    	// this is handled like a network loss.
						    	if( theConnection.getResponseCode()<100 )
						    	{
						    		this.status= DownloadStatus.DOWNLOAD_STATUS_SYSTEM_PAUSED;
						    		retry++;
						    		theConnection.disconnect();
						    		continue;
						    	}
						    	// Remaining codes, such as 4xx and 5xx, end the loop with error
						    	// "FAIL" and lead to the final 10003 message.
						    	this.error="FAIL";
						    	break;//可能是状态返回500,502
						    }      		
        	        }  
        	        catch(Exception e)
        	        {
        	        	e.printStackTrace();
    	                Utils.trace();
    	                // After a failure control falls through to the completion checks below and
    	                // then back to the loop top.
    	                retry++;//网络异常
        	        }
        	        error="SUCCESS";
        	        if( this.status== DownloadStatus.DOWNLOAD_STATUS_COMPLETED )
        	        {
        	        	// Records the finished file in the store, then pauses 100 ms before
        	        	// notifying.
        	        	store.markDownloaded(this.packageName,this.appName,this.iconUrl, url, total, filename);
        	        	Thread.sleep(100);
        	        }
        	        // The completion message reuses what -1 and adds reponse, error and file to
        	        // the progress keys.
        	        if( this.handler!=null && this.status== DownloadStatus.DOWNLOAD_STATUS_COMPLETED )
        	        {
        	        	Utils.trace();

        	        	Message msg=new Message();
        	        	msg.what=-1;
                
        	        	Bundle bundle=new Bundle();
        	        	bundle.putString("package_name", packageName);         				
        	        	bundle.putInt("reponse", responseCode);
        	        	bundle.putString("error", error);
        	        	bundle.putLong("total", total);
        	        	bundle.putLong("current", completed);
        	        	bundle.putString("file",filename);
                
        	        	msg.setData(bundle);
        	        	sendToHandler(msg);
        	        }
            	}
            }
            
            // Sent with no data, after the loop ends in COMPLETED.
            if( status== DownloadStatus.DOWNLOAD_STATUS_COMPLETED )
            {
                Message msg=new Message();
                msg.what=10006;
                sendToHandler(msg);
            }
           
            if( status== DownloadStatus.DOWNLOAD_STATUS_COMPLETED && this.installAfterDownload)
            {
            	if( appContext!=null )
            	{
					
				    try { 
						Utils.trace();
						// chmod 644 lets the package installer, running in another process, read
						// the file; waitFor ensures the mode is set before the installer starts.
						String[] cmd = {"chmod", "644", filename};
						Process chmod=Runtime.getRuntime().exec(cmd);

						chmod.waitFor();//等待chmod执行完毕
						
				        Intent intent = new Intent("android.intent.action.VIEW");
				        intent.setDataAndType(Uri.parse("file://" + filename),"application/vnd.android.package-archive");
				        // NEW_TASK is required when starting an activity from a non-activity
				        // context.
				        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );		
				        appContext.startActivity(intent);

				    }
				    catch (Exception e)
				    { 
				    	Utils.trace();
				    }			
            		 
            	}
            }
            
            
            // The final result message goes out 5 s after the loop ends.
            Thread.sleep(5000);
                
            if(handler!=null)
            {           
				Message msg=new Message();
					
				// For a cancelled task what keeps its default of 0.
				if( this.status!= DownloadStatus.DOWNLOAD_STATUS_CANCELD )
					msg.what=10003;	
				Bundle bundle=new Bundle();
				bundle.putInt("reponse", responseCode);
				bundle.putString("error", error);
				bundle.putString("filename", filename);
				bundle.putString("packagename", packageName);

				msg.setData(bundle);
				sendToHandler(msg);
            }		
        } 
        catch (Exception e) 
        {                
        	// Interruption during a wait or sleep, a malformed URL or a store error ends the
        	// thread here; error holds the exception text and no message is sent.
        	Utils.trace();
        	error=e.toString();
        }
        finally
        {
            // Closing here on every exit path leaves store null, so finalize does nothing more.
            if( store!=null )
            {
                store.close();
                store=null;
            }
        }
	}
}
