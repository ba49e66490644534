/*
 * Shows one gallery page from its arguments alone: the caption text, the image bytes decoded into
 * a bitmap, and a play button that opens VideoPlayerActivity with the page's video id. The
 * arguments come from GalleryFragmentPagerAdapter.getItem or from GalleryPage's no-gallery
 * fallback. They must be set before onCreate, which reads the page index and video id from them.
 */
package eu.brarerex.android.taxonomfab;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class GalleryFragment extends Fragment {

  private static final String TAG = GalleryFragment.class.getSimpleName();
  private Bundle args = null;
  private int mCurrentPage = 0;
  private int mVideoId = 1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if(BuildConfig.DEBUG) {
      Log.d(TAG, "onCreate");
    }

    args = getArguments();

    // When the keys are absent, the page defaults to 0 and the video to 1.
    mCurrentPage = args.getInt(GalleryFragmentPagerAdapter.KEY_CURRENT_PAGE, 0);
    mVideoId = args.getInt(GalleryFragmentPagerAdapter.KEY_VIDEO, 1);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    if(BuildConfig.DEBUG) {
      Log.d(TAG, "onCreateView");
    }
    return inflater.inflate(R.layout.gallery_fragment, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if(BuildConfig.DEBUG) {
      Log.d(TAG, "onActivityCreated");
    }
    View v = getView();
    TextView caption = (TextView) v.findViewById(R.id.gallery_caption);
    ImageView image = (ImageView) v.findViewById(R.id.gallery_image);
    ImageButton playVideo = (ImageButton) v.findViewById(R.id.imageButtonPlay);
    
    caption.setText(args.getString(GalleryFragmentPagerAdapter.KEY_CAPTION));
    byte[] b = args.getByteArray(GalleryFragmentPagerAdapter.KEY_IMAGE);
    // Decodes the whole byte array; a null result leaves the image view empty.
    Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
    image.setImageBitmap(bitmap);

    // The play button is shown only if there is a valid video id
    playVideo.setVisibility((mVideoId == 0) ? View.INVISIBLE : View.VISIBLE);
    // The listener reads mVideoId at click time and passes it as KEY_VIDEO_ID; video id 0 leaves
    // the button invisible but still taking its space in the layout.
    playVideo.setOnClickListener( new View.OnClickListener() {
      public void onClick(View v) {
        if(BuildConfig.DEBUG) {
          Log.d(TAG, "onClick(#" + mCurrentPage + ", video_id: " + mVideoId + ")");
        }
        Intent i = new Intent(getActivity(), VideoPlayerActivity.class);
        i.putExtra(VideoPlayerActivity.KEY_VIDEO_ID, mVideoId);
        startActivity(i);
      }
    });
  }
}
