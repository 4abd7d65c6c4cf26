/*
 * Gives ScalaTest suites Spring test-context support once per suite. Before all tests it registers
 * a listener, runs Spring's class-level setup and injects dependencies into the suite instance;
 * after all tests it runs Spring's class-level teardown. The listener dirties the suite's
 * ApplicationContext after every test class, whether or not the class carries @DirtiesContext.
 */
package com.github.garbedex.spring.test

import org.scalatest.{Suite, BeforeAndAfterAll}
import org.springframework.test.context._
import org.springframework.test.annotation.DirtiesContext.HierarchyMode
import org.springframework.test.context.support.DirtiesContextTestExecutionListener
import org.springframework.core.annotation.AnnotatedElementUtils
import org.springframework.util.Assert
import org.springframework.test.annotation.DirtiesContext

trait TestContextManagement extends BeforeAndAfterAll {
  this: Suite =>

  private val testContextManager = new TestContextManager(getClass)

  abstract override def beforeAll() = {
    super.beforeAll()
    // The listener is registered before beforeTestClass so it already takes part in the class
    // callbacks, including afterTestClass.
    testContextManager.registerTestExecutionListeners(AlwaysDirtiesContextTestExecutionListener)
    testContextManager.beforeTestClass()
    testContextManager.prepareTestInstance(this)
  }

  abstract override def afterAll() = {
    // Spring teardown runs before super.afterAll, the reverse of the setup order.
    testContextManager.afterTestClass()
    super.afterAll()
  }
}

protected object AlwaysDirtiesContextTestExecutionListener extends DirtiesContextTestExecutionListener {
  @throws[Exception](classOf[Exception])
  override def afterTestClass(testContext: TestContext) {

    val testClass = testContext.getTestClass
    Assert.notNull(testClass, "The test class of the supplied TestContext must not be null")

    // Always close the ApplicationContext for the supplied testContext, remove it from the
    // context cache, and mark it as dirty, using the hierarchy mode of @DirtiesContext if present.
    val annAttrs = AnnotatedElementUtils.getAnnotationAttributes(testClass, classOf[DirtiesContext].getName)
    // With no @DirtiesContext present, null is passed on as the hierarchy mode.
    val hierarchyMode = if (annAttrs != null) annAttrs.getEnum[HierarchyMode]("hierarchyMode") else null
    dirtyContext(testContext, hierarchyMode)
  }

}
