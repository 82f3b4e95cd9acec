/*
 * Builds MainViewModel instances that carry the setup_values object given to the factory, so a
 * ViewModelProvider can create a view model whose constructor needs an argument.
 */
package lorlazo.bluetooth;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import lorlazo.bluetooth.NA40.setup_values;

/**
 * Factory for creating [MainViewModel]
 *
 */
public class ViewModelFactory implements ViewModelProvider.Factory {


    private final setup_values mDataSource;

    /**
     * Constructor for ViewModelFactory
     */
    public ViewModelFactory( setup_values dataSource ) {
        mDataSource = dataSource;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Matches MainViewModel or any of its supertypes, such as ViewModel itself. Any other
        // class throws.
        if (modelClass.isAssignableFrom(MainViewModel.class)) {
            return (T) new MainViewModel( mDataSource );
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
