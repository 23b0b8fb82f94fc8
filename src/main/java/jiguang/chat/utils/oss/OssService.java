/*
 * Wraps an OSS client tied to one fixed endpoint and bucket, and every method reads or writes
 * objects in that bucket through the shared mOss. The constructor builds the client, and the
 * client's credentials come from a token server that is queried with the stored "jwt" value.
 * Downloads come in three kinds: blocking calls on the caller's thread, calls that run on a
 * one-thread executor while the caller waits on the future, and requests that report through a
 * callback or not at all. Uploads are either asynchronous single puts that only log their outcome,
 * or a blocking batch that uploads files in parallel under random keys and reports the joined keys
 * with an all-succeeded flag.
 */
package jiguang.chat.utils.oss;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Message;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.norridex.lib.commom.network.http.result.HttpBaseUploadResponse;
import com.norridex.lib.commom.view.HuiProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

import rx.Observable;

public class OssService {

    /**
     * Client shared by all calls and built once in the constructor; it stays null if building it
     * was interrupted or threw.
     */
    private OSS mOss;
    private String endPoint;
    private String mBucket;
    private String stsServer;
    private Context mContext;

    public OssService(Context context) {
        this.mContext = context;
        endPoint = "oss-cn-hangzhou.aliyuncs.com"; // 由oss提供的endPoint
        mBucket = "huiyi-pro"; // 所需要用到的bucket名称
        stsServer = "https://gateway.example/user/aliyunSTS/getAliyunSTS";// 获取Token的服务器地址
        // The field starts null in a fresh instance, so this check always passes and each
        // OssService builds its own client.
        if (mOss == null) {
            mOss = initOss(endPoint, mBucket, context);
        }
    }

    private OSS initOss(String endpoint, String bucket, Context context) {
        // The SDK asks this provider for credentials. It fetches temporary keys from stsServer,
        // sending the stored "jwt" value as a header, and reads the key id, secret, security token
        // and expiration from the response's "retValue".
        OSSCredentialProvider credentialProvider = new OSSFederationCredentialProvider() {
            @Override
            public OSSFederationToken getFederationToken() {
                try {
                    URL stsUrl = new URL(stsServer);
                    String jwt = SharedPreferenciesUtil.getData("jwt", "").toString();
                    HttpURLConnection conn = (HttpURLConnection) stsUrl.openConnection();
                    conn.setRequestProperty("jwt", jwt);
                    conn.setRequestProperty("Content-type", "application/json");
                    String jsonText = IOUtils.readStreamAsString(conn.getInputStream(), "utf-8");
                    JSONObject jsonObjs = new JSONObject(jsonText);
                    // retValue is taken as text and parsed a second time, so it must hold JSON
                    // with all four credential fields, or getString throws below.
                    JSONObject json = new JSONObject(jsonObjs.getString("retValue"));
                    String ak = json.getString("accessKeyId");
                    String sk = json.getString("accessKeySecret");
                    String token = json.getString("securityToken");
                    String expiration = json.getString("expiration");
                    return new OSSFederationToken(ak, sk, token, expiration);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("获取TOKEN", e.toString());
                }
                // Any network, parse or missing-field error ends here with null instead of a
                // token.
                return null;
            }
        };
        // Timeouts are in milliseconds: 15 * 1000 = 15000 ms, i.e. 15 seconds.
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时，默认15秒
        conf.setSocketTimeout(15 * 1000); // scoket超时，默认15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求书，默认5个

        conf.setMaxErrorRetry(2); // 失败后最大重试次数，默认2次
        // Delegates to the overload that builds the OSSClient on a worker thread and blocks until
        // it exists.
        OSS oss = initOss(endpoint, credentialProvider, conf);
        // Static switch that turns on the SDK's own logging.
        OSSLog.enableLog();
        return oss;
    }

    /**
     * Builds the OSSClient on a single-thread executor and waits on future.get(), so the caller
     * still receives a ready client, or null, synchronously.
     */
    private OSS initOss(final String endpoint, final OSSCredentialProvider credentialProvider, final ClientConfiguration conf) {
        FutureTask<OSS> future = new FutureTask<OSS>(new Callable<OSS>() {
            @Override
            public OSS call() {
                return new OSSClient(mContext, endpoint, credentialProvider, conf);
            }
        });
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.submit(future);
        // shutdown lets the one submitted task finish and then releases the thread, so no pool
        // outlives this call.
        executor.shutdown();
        try {
            return future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        // Reached only when waiting was interrupted or construction threw; the constructor then
        // stores null in mOss.
        return null;

    }

    /**
     * Presigns every key in parallel on a separate thread. URLs are collected in completion order,
     * not in the order of objectKeys, and are placed in a Message whose what is 0.
     */
    public void getBannerUrls(final ArrayList<Object> objectKeys) {
        //在新的线程中请求网络
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> bannerUrls = new ArrayList<>();
                //请求网络的线程池
                ExecutorService exec = Executors.newCachedThreadPool();
                //获取网络数据
                CompletionService<String> execcomp = new ExecutorCompletionService<>(exec);
                for (Object objectKey : objectKeys) {
                    // Each key's toString() is used, so any object can serve as a key.
                    execcomp.submit(getBannerUrlsTask(objectKey.toString()));
                }
                // take() runs exactly objectKeys.size() times, once per submitted task, so the
                // loop ends only after every task is done. A task that threw is skipped, which
                // leaves fewer URLs than keys.
                for (int i = 0; i < objectKeys.size(); i++) {
                    try {
                        Future<String> future = execcomp.take();
                        bannerUrls.add(future.get());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
                exec.shutdown();
                Message msg = Message.obtain();
                msg.what = 0;
                msg.obj = bannerUrls;
            }
        }).start();

    }

    private Callable<String> getBannerUrlsTask(final String objectKey) {
        return new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The URL is signed for 5 * 60 = 300 seconds; the l suffix makes the value a long.
                return mOss.presignConstrainedObjectURL(mBucket, objectKey, 5 * 60l);
            }
        };
    }


    /**
     * 同步下载图片
     */
    public Bitmap downImage(String object) {
        //创建下载请求GetObjectRequest
        GetObjectRequest get = new GetObjectRequest(mBucket, object);
        // Runs entirely on the caller's thread and blocks for the whole download and decode. Any
        // exception from the request or the stream is logged, and the method returns null.
        try {
            //调用同步接口下载对象
            GetObjectResult getObjectResult = mOss.getObject(get);
            //获取文件输入流
            InputStream inputStream = getObjectResult.getObjectContent();
            if (getObjectResult == null) {
                return null;
            }
            // decodeStream returns null when the bytes are not an image the platform can decode.
            Bitmap bm = BitmapFactory.decodeStream(inputStream);
            try {
                inputStream.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return bm;
        } catch (Exception e) {
            Log.e("下载图片", e.toString());
        }
        return null;
    }

    /**
     * 在线程池中下载图片并等待结果
     */
    public Bitmap downImageSyc(final String object) {
        // A null or empty key returns null at once, without any request.
        if (object == null || object.equals("")) {
            Log.w("AsyncGetImage", "ObjectNull");
            return null;
        }
        FutureTask<Bitmap> future = new FutureTask<Bitmap>(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                //创建下载请求GetObjectRequest
                GetObjectRequest get = new GetObjectRequest(mBucket, object);
                // CRC64 checking makes the SDK verify the downloaded bytes against the object's
                // checksum.
                get.setCRC64(OSSRequest.CRC64Config.YES);
                GetObjectResult result = null;
                try {
                    result = mOss.getObject(get);
                } catch (ClientException e) {
                    e.printStackTrace();
                } catch (ServiceException e) {
                    e.printStackTrace();
                }
                // A client or service failure leaves result null, and the caller then gets null.
                if (result == null) {
                    return null;
                }
                InputStream inputStream = result.getObjectContent();
                Bitmap bm = BitmapFactory.decodeStream(inputStream);
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return bm;
            }
        });
        // A one-thread pool is created for each call. The caller still blocks on future.get(), so
        // the work leaves the calling thread but the call is not asynchronous.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.submit(future);
        executor.shutdown();
        try {
            return future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 下载用户头像，.img 文件旋转90度
     */
    public Bitmap downHeadImageSyc(final String object) {
        if (object == null || object.equals("")) {
            Log.w("AsyncGetImage", "ObjectNull");
            return null;
        }
        FutureTask<Bitmap> future = new FutureTask<Bitmap>(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                //创建下载请求GetObjectRequest
                GetObjectRequest get = new GetObjectRequest(mBucket, object);
                get.setCRC64(OSSRequest.CRC64Config.YES);
                GetObjectResult result = null;
                try {
                    result = mOss.getObject(get);
                } catch (ClientException e) {
                    e.printStackTrace();
                } catch (ServiceException e) {
                    e.printStackTrace();
                }
                if (result == null) {
                    return null;
                }
                InputStream inputStream = result.getObjectContent();
                Bitmap bm = BitmapFactory.decodeStream(inputStream);
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The rotation is applied only to keys ending in ".img"; any other key returns the
                // bitmap exactly as decoded.
                Matrix matrix = new Matrix();
                matrix.postRotate(90); /*旋转90度*/
                if (object.endsWith(".img")){
                    // Rotating by 90 degrees swaps the dimensions: a 300x400 bitmap becomes
                    // 400x300. The filter flag set to true smooths the resampled pixels.
                    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                }
                return bm;
            }
        });
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.submit(future);
        executor.shutdown();
        try {
            return future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("下载失败1", e.toString());
        } catch (ExecutionException e) {
            e.printStackTrace();
            Log.e("下载失败2", e.toString());
        }
        return null;
    }

    /**
     * 下载语音
     */
    public void downSoundSyc(final String object, final File file) {
        // Returns right after submitting the download. Nothing waits on the future, so the caller
        // cannot tell when, or whether, the file was written.
        if (object == null || object.equals("")) {
            Log.w("AsyncGetImage", "ObjectNull");
            return;
        }
        // The task's Bitmap result is always null; its only effect is the bytes it writes into
        // file.
        FutureTask<Bitmap> future = new FutureTask<Bitmap>(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                //创建下载请求GetObjectRequest
                GetObjectRequest get = new GetObjectRequest(mBucket, object);
                get.setCRC64(OSSRequest.CRC64Config.YES);
                GetObjectResult result = null;
                //设置下载进度回调
                get.setProgressListener(new OSSProgressCallback<GetObjectRequest>() {
                    @Override
                    public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
                        // Logs once, when the progress reaches the full object size.
                        if (currentSize == totalSize) {
                            Log.e("下载声音", "下载声音");
                        }
                    }
                });
                try {
                    result = mOss.getObject(get);
                } catch (ClientException e) {
                    e.printStackTrace();
                } catch (ServiceException e) {
                    e.printStackTrace();
                }
                if (result == null) {
                    return null;
                }
                InputStream inputStream = result.getObjectContent();

                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    // Copies in 4096-byte chunks. read returns -1 at the end of the stream, and a
                    // chunk can be shorter than 4096, so only length bytes are written each time.
                    byte[] bytes = new byte[4096];
                    int length = 0;
                    while ((length = inputStream.read(bytes)) != -1) {
                        fileOutputStream.write(bytes, 0, length);
                    }
                    fileOutputStream.close();
                    inputStream.close();
                } catch (Exception e) {

                }
                return null;
            }
        });
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.submit(future);
        executor.shutdown();
    }

    /**
     * Does the same copy as downSoundSyc, but on the caller's thread and in 2048-byte chunks. It
     * blocks until the object is fully written, and it swallows every exception, so the caller
     * gets no signal of failure.
     */
    public void customDownLoadSound(final String object, final File file) {
        //创建下载请求GetObjectRequest
        GetObjectRequest get = new GetObjectRequest(mBucket, object);
        get.setCRC64(OSSRequest.CRC64Config.YES);
        get.setProgressListener(new OSSProgressCallback<GetObjectRequest>() {
            @Override
            public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
            }
        });
        try {
            GetObjectResult getObjectResult = mOss.getObject(get);
            InputStream inputStream = getObjectResult.getObjectContent();

            byte[] bytes = new byte[2048];
            int len = 0;
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            while ((len = inputStream.read(bytes)) != -1) {
                fileOutputStream.write(bytes, 0, len);
            }
            fileOutputStream.close();
            inputStream.close();
        } catch (Exception e1) {

        }

    }

    /**
     * 异步下载图片
     */
    public void downImageAsy(final String object, OSSCompletedCallback ossCompletedCallback) {
        // A null or empty key returns without ever invoking ossCompletedCallback.
        if (object == null || object.equals("")) {
            Log.w("AsyncGetImage", "ObjectNull");
            return;
        }
        //创建下载请求GetObjectRequest
        GetObjectRequest get = new GetObjectRequest(mBucket, object);
        get.setCRC64(OSSRequest.CRC64Config.YES);
        // asyncGetObject returns at once; the downloaded result or the error goes to
        // ossCompletedCallback instead of this method.
        try {
            // 异步调用
            mOss.asyncGetObject(get, ossCompletedCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 上传语音
     */
    public void asyncPutSound(final String object, final String localFile) {
        // 创建上传请求
        PutObjectRequest put = new PutObjectRequest(mBucket, object, localFile);
        // Sets a generic binary content type on the uploaded object.
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType("application/octet-stream"); // 设置content-type
        put.setMetadata(metadata);
        // 异步上传时可以设置进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
            }
        });
        // The upload runs in the background; success or failure is only logged, and the caller
        // receives no result.
        mOss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.e("上传声音", "onSuccess" + request + "  " + result);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                Log.e("上传声音", "onFailure1  " + request.toString());
                Log.e("上传声音", "onFailure3  " + serviceException);
            }
        });

    }

    /**
     * 异步上传图片
     */
    public void asyncPutImage(final String object, final String localFile) {
        // 创建上传请求
        PutObjectRequest put = new PutObjectRequest(mBucket, object, localFile);
        // 异步上传时可以设置进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
            }
        });

        // Same as asyncPutSound, but with no explicit content type and with clientException also
        // logged on failure.
        mOss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.e("上传图片", "onSuccess" + request + "  " + result);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                Log.e("上传图片", "onFailure1  " + request.toString());
                Log.e("上传图片", "onFailure2  " + clientException);
                Log.e("上传图片", "onFailure3  " + serviceException);
            }
        });

    }

    /**
     * 同步上传图片
     */
    public Observable<HttpBaseUploadResponse> batchUploadImgSyc(final String... filePaths) {
        // Uses one pool thread per file, so all uploads run at once. Zero paths make
        // newFixedThreadPool throw IllegalArgumentException. The calling thread blocks until every
        // upload ends, and Observable.just then emits the already computed result, so subscribing
        // starts no further work.
        List<String> pathNames = Arrays.asList(filePaths); //图片路径集合
        final HuiProgressDialog pd = new HuiProgressDialog(mContext);
        pd.setCanceledOnTouchOutside(false);
        pd.isSearch(true);
        pd.setTextTip("正在上传");
        pd.showDialog();
        //请求网络的线程池
        ExecutorService exec = Executors.newFixedThreadPool(pathNames.size());
        //获取网络数据
        CompletionService<String> execcomp = new ExecutorCompletionService<>(exec);
        // Keys are joined by commas in submission order, with no trailing comma; three files give
        // "k1,k2,k3". Every key is listed whether or not its upload succeeded.
        StringBuilder imgPath = new StringBuilder(); //图片名称
        for (int i = 0; i < pathNames.size(); i++) {
            // The key comes from getRandomOssObjectKey, which receives no part of the local path.
            String key = OssConstants.getRandomOssObjectKey();
            if (i == pathNames.size() - 1) {
                imgPath.append(key);
            } else {
                imgPath.append(key).append(",");
            }
            execcomp.submit(getBatchUploadTask(pathNames.get(i), key));
        }
        // Waits once per submitted task, to block until all are done, and counts the uploads that
        // succeeded: a failed one returns null or throws.
        int uploaded = 0;
        for (int i = 0; i < pathNames.size(); i++) {
            try {
                Future<String> future = execcomp.take();
                if (future.get() != null) {
                    uploaded++;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        exec.shutdown();
        // The dialog is hidden only after the waits for all tasks have finished.
        pd.hide();
        final HttpBaseUploadResponse httpBaseUploadResponse = new HttpBaseUploadResponse();
        httpBaseUploadResponse.imgpath = imgPath.toString();
        // status is 1 only when every task returned non-null: 3 of 3 gives 1, and 2 of 3 gives 0.
        httpBaseUploadResponse.status = uploaded == pathNames.size() ? 1 : 0;
        return Observable.just(httpBaseUploadResponse);
    }

    //获取批量上传图片任务
    private Callable<String> getBatchUploadTask(final String filePath, final String objectKey) {
        // Returns "" on success and null on either a client or a service failure; the batch counts
        // any non-null value as uploaded.
        return new Callable<String>() {
            @Override
            public String call() {
                // 构造上传请求
                PutObjectRequest put = new PutObjectRequest(mBucket, objectKey, filePath);
                try {
                    // Blocking put, which runs on one of the batch pool's threads.
                    mOss.putObject(put);
                } catch (ClientException e) {
                    e.printStackTrace();
                    return null;
                } catch (ServiceException e) {
                    // 服务异常
                    Log.e("RequestId", e.getRequestId());
                    Log.e("ErrorCode", e.getErrorCode());
                    Log.e("HostId", e.getHostId());
                    Log.e("RawMessage", e.getRawMessage());
                    return null;
                }
                return "";
            }
        };
    }

}
