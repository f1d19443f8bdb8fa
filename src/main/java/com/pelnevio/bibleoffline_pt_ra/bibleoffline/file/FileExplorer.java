package com.pelnevio.bibleoffline_pt_ra.bibleoffline.file;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses external storage from its root. A folder opens; a file is copied into the app's versions
 * folder as "sqlite_<name without its extension>.jpg", as the version lists read their files, and
 * the screen goes back to LangFragment.
 * FileExploreActivity names another folder (argument FOLDER) and hears of the copy (result IMPORTED).
 */
public class FileExplorer extends ListFragment {
    static final String FOLDER = "folder";
    static final String IMPORTED = "imported";
    private final List<File> entries = new ArrayList<>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        show(Environment.getExternalStorageDirectory());
    }

    private void show(File dir) {
        entries.clear();
        List<String> names = new ArrayList<>();
        if (dir.getParentFile() != null && !dir.equals(Environment.getExternalStorageDirectory())) {
            entries.add(dir.getParentFile());
            names.add("..");
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                entries.add(f);
                names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        File chosen = entries.get(position);
        if (chosen.isDirectory()) {
            show(chosen);
            return;
        }
        String folder = getArguments() == null ? null : getArguments().getString(FOLDER);
        File versions = folder != null ? new File(folder) : new File(Environment.getExternalStorageDirectory(), "/" + requireActivity().getPackageName() + "/versions/");
        int dot = chosen.getName().lastIndexOf('.');
        String base = dot >= 0 ? chosen.getName().substring(0, dot) : chosen.getName();
        String name = (base.startsWith("sqlite_") ? base : "sqlite_" + base) + ".jpg";
        try {
            versions.mkdirs();
            try (InputStream in = new FileInputStream(chosen); OutputStream out = new FileOutputStream(new File(versions, name))) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            }
            getParentFragmentManager().setFragmentResult(IMPORTED, new Bundle());
            getParentFragmentManager().popBackStack();
        } catch (IOException e) {
            Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
