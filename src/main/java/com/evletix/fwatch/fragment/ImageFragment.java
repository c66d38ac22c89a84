package com.evletix.fwatch.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evletix.fwatch.rs.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Full-screen image page for one URL passed as an argument; loadingBar shows during the download
 * and the image view is wired to PhotoViewAttacher.
 */
public final class ImageFragment extends android.support.v4.app.Fragment {
  
  /**
   * The URL goes into the arguments Bundle rather than a field, so it is still there when the
   * fragment is recreated; onCreate reads it back.
   */
  public static ImageFragment newInstance(String url) {
    ImageFragment fragment = new ImageFragment();
    
    Bundle args = new Bundle();
    args.putString("url", url);
    fragment.setArguments(args);
    
    return fragment;
  }
  
  private ImageView imageView;
    private PhotoViewAttacher attacher;
  private String url;
  private ProgressBar loadingBar;
  
  
  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    // Loading starts here, after onCreateView has set imageView, attacher and loadingBar, which
    // the callbacks below all use.
    ImageLoader.getInstance().displayImage(url, new ImageViewAware(imageView), null, new SimpleImageLoadingListener() {
      @Override
      public final void onLoadingStarted(String imageUri, View view) {
        loadingBar.setVisibility(View.VISIBLE);
      }
      

      @Override
      public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        String message = null;
        FailReason.FailType type = failReason.getType();
        if (type == FailReason.FailType.IO_ERROR) {
          message = "下载错误";
        } else if (type == FailReason.FailType.DECODING_ERROR) {
          message = "图片无法显示";
        } else if (type == FailReason.FailType.NETWORK_DENIED) {
          message = "网络有问题，无法下载";
        } else if (type == FailReason.FailType.OUT_OF_MEMORY) {
          message = "图片太大无法显示";
        } else if (type == FailReason.FailType.UNKNOWN) {
          message = "未知的错误";
        }
        
        // The callback can arrive after the fragment has left its activity; the toast is then
        // skipped but the loading bar is still hidden.
        if(getActivity() != null){
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
        loadingBar.setVisibility(View.GONE);
      }
      
      @Override
      public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        loadingBar.setVisibility(View.GONE);
        // The attacher is told only on success, after the bitmap is in the view; a failed load never
        // reaches it.
        attacher.update();
      }
    });
  }
  
  
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    
    url = getArguments() != null ? getArguments().getString("url") : null;
  }
  
  
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_image_pager, container, false);
    
    imageView = (ImageView) rootView.findViewById(R.id.iv_app_screen_shot);
    attacher = new PhotoViewAttacher(imageView);
    
    // When the view is tapped, the hosting activity is closed.
    attacher.setOnViewTapListener(tapListener);
    loadingBar = (ProgressBar) rootView.findViewById(R.id.image_loading);
    
    return rootView;
  }

  private final PhotoViewAttacher.OnViewTapListener tapListener = new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public final void onViewTap(View view, float x, float y) {
                    getActivity().finish();
                }
            };

  /** onPause cleaned the attacher up, so the view gets a new one to zoom and tap again. */
  @Override
  public final void onResume() {
    super.onResume();
    attacher = new PhotoViewAttacher(imageView);
    attacher.setOnViewTapListener(tapListener);
  }
    
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        imageView.destroyDrawingCache();
        attacher.cleanup();
    }
    
    /**
     * The same teardown runs on pause and on view destruction, so a pause followed by destroy
     * calls attacher.cleanup() twice.
     */
    @Override
    public final void onPause() {
        super.onPause();
        imageView.destroyDrawingCache();
        attacher.cleanup();
    }

}
