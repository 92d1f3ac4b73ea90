/*
 * The README's car command: androidx.car.app:app-testing's TestCarContext plays the car host. It
 * starts Phon8CarAppService, opens a session as the host would, and prints the first template of
 * the session's screen. Run: mvn -q test -Dtest=LaunchCar -Dsurefire.failIfNoSpecifiedTests=false
 */
package uk.co.pelnevan.phone;

import android.content.Intent;

import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchCar {
    /** Binds the car app service and opens a session on a test car host; returns its screen. */
    static Screen open(TestCarContext car) {
        Phon8CarAppService service = Robolectric.setupService(Phon8CarAppService.class);
        service.createHostValidator();
        Session session = service.onCreateSession();
        new SessionController(session, car, new Intent()).moveToState(Lifecycle.State.RESUMED);
        return car.getCarService(TestScreenManager.class).getTop();
    }

    @Test
    public void start() {
        Template template = open(TestCarContext.createCarContext(
                RuntimeEnvironment.getApplication())).onGetTemplate();
        System.out.println("Car screen: " + template.getClass().getSimpleName());
        if (template instanceof ListTemplate) {
            ListTemplate list = (ListTemplate) template;
            System.out.println("  title: " + list.getTitle());
            ItemList items = list.getSingleList();
            for (Object item : items.getItems()) {
                Row row = (Row) item;
                System.out.println("  row: " + row.getTitle() + " — " + row.getTexts());
            }
        }
    }
}
