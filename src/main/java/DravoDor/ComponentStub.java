/*
 * Empty subclass of the AWT Component with no added behaviour.
 */
package DravoDor;

import java.awt.Component;

class ComponentStub extends Component {    

}
