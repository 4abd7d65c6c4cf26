/*
 * Runs small Spring-configured suites by hand to check how the test-context trait injects beans
 * and closes contexts. Each nested suite inherits Base's injection test. Afterwards its injected
 * context field shows what was shut down: a flat context always, a hierarchy's parent only when
 * the suite dirties the context after each test.
 */
package com.github.garbedex.spring.test

import org.scalatest.{Args, DoNotDiscover}
import org.scalatest.funsuite.AnyFunSuite
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.test.annotation.DirtiesContext
import org.springframework.test.context.{ContextConfiguration, ContextHierarchy}

class Conf { @Bean def name = "bean" }
class Child

abstract class Base extends AnyFunSuite with TestContextManagement {
  @Autowired var name: String = _
  @Autowired var context: ConfigurableApplicationContext = _
  test("injects") { assert(name == "bean") }
}

/**
 * DoNotDiscover keeps ScalaTest from running these suites on its own, so only the driver below
 * runs them.
 */
@DoNotDiscover @ContextConfiguration(classes = Array(classOf[Conf]))
class Flat extends Base

@DoNotDiscover @ContextHierarchy(Array(
  new ContextConfiguration(classes = Array(classOf[Conf])), new ContextConfiguration(classes = Array(classOf[Child]))))
class Level extends Base

@DoNotDiscover @DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
class Exhaustive extends Level

class TestContextManagementTest extends AnyFunSuite {
  /**
   * The reporter discards all events, and the suite is returned so its injected context can be
   * inspected after the run.
   */
  def run(suite: Base): Base = { assert(suite.run(None, Args(_ => ())).succeeds()); suite }

  test("injects the beans and closes the context after the suite") {
    val first = run(new Flat)
    assert(!first.context.isActive && (run(new Flat).context ne first.context))
  }

  test("closes the parent only under @DirtiesContext") {
    def parent(suite: Base) = run(suite).context.getParent.asInstanceOf[ConfigurableApplicationContext]
    assert(parent(new Level).isActive && !parent(new Exhaustive).isActive)
  }
}
