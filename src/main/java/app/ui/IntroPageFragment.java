/*
 * Shows one page of an introduction: a caption and an image chosen by the page index. newInstance
 * stores the index in the arguments and onCreate reads it back. onCreateView picks the text and
 * drawable for that index, and onViewCreated binds them to the inflated layout. This relies on
 * onCreateView running before onViewCreated, which is the order the framework uses.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import net.braritor.statusgrabber.R;

public class IntroPageFragment extends Fragment {
    /**
     * Expected to be in the range 0 to 3, the values the switch in onCreateView handles.
     */
    private int pageIndex;
    private String pageText;
    private int pageImage;

    public IntroPageFragment() {
    }

    /**
     * Storing the index in arguments rather than in a constructor keeps it when the system
     * recreates the fragment.
     */
    public static IntroPageFragment newInstance(int page) {
        IntroPageFragment firstFragment = new IntroPageFragment();

        Bundle args = new Bundle();
        args.putInt("page", page);
        firstFragment.setArguments(args);

        return firstFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = container.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        View view = layoutInflater.inflate(R.layout.fragment_intro, container, false);

        // An index outside 0 to 3 matches no case, leaving pageText null and pageImage 0 unless
        // they were set before.
        switch (pageIndex) {
            case 0:
                pageText = "Save those lovely moments with friends and loved ones";
                pageImage = R.drawable.page0;
                break;

            case 1:
                pageText = "You can choose to do it automatically before they disappear";
                pageImage = R.drawable.page1;
                break;

            case 2:
                pageText = "Repost and repost_status your images and videos anywhere you want";
                pageImage = R.drawable.page2;
                break;

            case 3:
                pageText = "Quickly set background, profile pics and more";
                pageImage = R.drawable.page3;
                break;
        }

        // Tagging the root view with its index lets code that holds only the view find its page
        // number.
        view.setTag(pageIndex);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Non-null arguments without "page" abort creation. Null arguments fall back to page 0.
        if (getArguments() != null && !getArguments().containsKey("page")) {
            throw new RuntimeException("Fragment must contain a \"page\" argument!");
        }
        pageIndex = getArguments() != null ? getArguments().getInt("page") : 0;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView textView = view.findViewById(R.id.description);
        textView.setText(pageText);

        ImageView imageView = view.findViewById(R.id.pageImage);
        // pageImage is the drawable resource id chosen in onCreateView; for example, page 2 shows
        // R.drawable.page2 under its caption.
        imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), pageImage));
    }
}
